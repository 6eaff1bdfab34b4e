/*
 * Runtime exception that carries a list of throwables. Printing it to a PrintWriter writes its own
 * stack trace, then the trace of each listed throwable after a newline.
 */
package com.zalrator.vocodelibrary.utilities;

import java.io.PrintWriter;
import java.util.List;

public class MultiException extends RuntimeException {
	
	final List<Throwable> exceptionList;
	
	public MultiException(List<Throwable> exceptionList) {
		this.exceptionList = exceptionList;
	}
	
	public MultiException(String message, List<Throwable> exceptionList) {
		super(message);
		this.exceptionList = exceptionList;
	}
	
	public List<Throwable> getExceptionList() {
		return exceptionList;
	}
	
	@Override
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		for (Throwable t : exceptionList) {
			pw.append('\n');
			t.printStackTrace(pw);
		}
	}
	
}
