/*
 * A list of compilation results with shorthand helpers. Unlike the other collections here, itemAt
 * throws IndexOutOfBoundsException for an out-of-range index instead of returning null.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class GLProgramCompilationResultsCollection extends ArrayList<GLProgramCompilationResult> {
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public GLProgramCompilationResult itemAt(int index) {
		return this.get(index);
	}
	
	public void add(String name, String source, String message) {
		this.add(new GLProgramCompilationResult(name, source, message));
	}
}
