/*
 * Declares a single action, run by invoke with no arguments or result.
 */
package jp.velberia.kmsplus.block;

interface Callback {
  void invoke();
}
