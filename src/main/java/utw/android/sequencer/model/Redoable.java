/*
 * Element-free marker annotation with default class retention, so reflection cannot see it at
 * runtime.
 */
package utw.android.sequencer.model;

public @interface Redoable {
}
