/*
 * Four constants, pairing an uninstall or delete step with its completed form.
 */
package jp.velberia.kmsplus.anti;

public enum PsOperatorStatus{

    ePSOperator_UnInstall,
    ePSOperator_UnInstalled,
    ePSOperator_Delete,
    ePSOperator_Deleted;

}
