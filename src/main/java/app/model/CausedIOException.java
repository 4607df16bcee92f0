/*
 * An IOException that can hold a second throwable in its own field, apart from the standard cause
 * chain, and whose toString adds that throwable's full stack trace after the usual message.
 */
package app.model;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CausedIOException extends java.io.IOException {
	private Throwable wrapped;
	public CausedIOException(String msg, Throwable throwable) {
		super(msg);
		this.wrapped = throwable;
	}
	public CausedIOException(String msg) {
		super(msg);
	}
	/**
	 * Leaves the message null, so toString starts with the bare class name.
	 */
	public CausedIOException(Throwable throwable) {
		this.wrapped = throwable;
	}
	public Throwable getWrappedThrowable(){
		return wrapped;
	}
	public String toString(){
		// The wrapped trace is printed into a StringWriter so it can be joined to the text rather
		// than sent to a stream.
		if (wrapped!=null) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			wrapped.printStackTrace(printWriter);
			return super.toString()+"\n"+writer.toString();
		}
		return super.toString();
	}	
}
