/*
 * Renders a ProjectIs("fullName") expression from solve() and the text projectIs(fullName) from
 * toString(). getImplementation is inherited from Condition.
 */
package telnebex.server.acu.parser.condition;

import telnebex.server.acu.parser.types.Project;

public class ProjectCondition extends Condition {
	Project	project;

	public ProjectCondition(Project project)
	{
		super();
		this.project = project;
	}

	public Object solve()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ProjectIs(");
		buf.append("\"");
		buf.append(project.getFullName());
		buf.append("\"");
		buf.append(")");
		return buf.toString();
	}

	public String toString()
	{
		return "projectIs(" + project.getFullName() + ")";
	}
}
