package jp.velberia.kmsplus.burglar;

/**
 * 导航类
 *
 */
interface Navigator {

    /**
     * 跳转
     */
    public void launch();
}
