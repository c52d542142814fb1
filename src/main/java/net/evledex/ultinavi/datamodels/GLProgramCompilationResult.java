/*
 * Carries the name, source and message of one GL program compilation. The no-argument constructor
 * leaves all three null.
 */
package net.evledex.ultinavi.datamodels;

public class GLProgramCompilationResult {
	public String Name;
	public String Source;
	public String Message;
	
	public GLProgramCompilationResult() {
		Name = null;
		Source = null;
		Message = null;
	}
	
	public GLProgramCompilationResult(String name, String source, String message) {
		Name = name;
		Source = source;
		Message = message;
	}
}
