/*
 * A checked exception with no added fields, so callers must catch or declare it.
 */
package net.torvivex.pomodroido.exceptions;

public class IllegalStateException extends Exception {

	private static final long serialVersionUID = 215296843759582589L;

}
