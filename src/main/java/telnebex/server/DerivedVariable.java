/*
 * Turns one derived variable into a single text line and back. The fields are joined with the
 * "~!!~" delimiter in a fixed order of eight slots. toString writes a null field as the literal
 * text "null", and the parsing constructor maps "null" back to a null field, so an export and
 * import round trip keeps nulls.
 */
package telnebex.server;

class DerivedVariable {
	
	public String varId;
	public String name;
	public String label;
	public String comment;
	public String expression;
	public String creatorId;
	public String studyId;
	public String position;
	
	private String delimiter = "~!!~";
	
	public DerivedVariable() {
	}
	
	/**
	 * Parses a line written by toString. The delimiter has no regex metacharacters, so split
	 * matches it literally.
	 */
	public DerivedVariable(String delimitedInput) {
		String[] input = delimitedInput.split(delimiter);
		// If the line does not yield exactly eight parts, every field stays null. split also drops
		// trailing empty strings, so an empty last field gives seven parts and triggers this case.
		if(input.length != 8) {
			return;
		}
		if(!"null".equals(input[0])) {
			this.varId = input[0];	
		}
		if(!"null".equals(input[1])) {
			this.name = input[1];	
		}
		if(!"null".equals(input[2])) {
			this.label = input[2];	
		}
		if(!"null".equals(input[3])) {
			this.comment = input[3];	
		}
		if(!"null".equals(input[4])) {
			this.expression = input[4];	
		}
		if(!"null".equals(input[5])) {
			this.creatorId = input[5];	
		}
		if(!"null".equals(input[6])) {
			this.studyId = input[6];	
		}
		if(!"null".equals(input[7])) {
			this.position = input[7];	
		}
	}
	
	/**
	 * Fields are concatenated in the same slot order the constructor reads them.
	 */
	public String toString() {
		String result = varId + delimiter;
		result += name + delimiter;
		result += label + delimiter;
		result += comment + delimiter;
		result += expression + delimiter;
		result += creatorId + delimiter;
		result += studyId + delimiter;
		result += position;		
		
		return result;
	}

}
