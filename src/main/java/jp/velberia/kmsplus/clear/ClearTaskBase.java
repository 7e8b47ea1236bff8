/*
 * Empty abstract base type extended by CacheFileClearPagerView and ClearStubTask.
 */
package jp.velberia.kmsplus.clear;

public abstract class ClearTaskBase {
}
