/*
 * Holds, for one class, what AccessControlUnit.extractRules gathers: the rules' final conditions,
 * their internal class strings at matching indexes, and the highest metadata protection level. The
 * getters return the stored Vectors themselves.
 */
package telnebex.server.acu;

import java.util.Vector;

class Conditions {
	Vector conditions;
	Vector implementations; 
	Integer metadataProtectionLevel;
	
	public Conditions(Vector conditions, Vector implementations, Integer metadataProtectionLevel) {
		this.conditions = conditions;
		this.implementations = implementations;
		this.metadataProtectionLevel = metadataProtectionLevel;
	}
	
	public int getMetadatProtectionLevel() {
		return metadataProtectionLevel.intValue();
	}
	
	public Vector getConditions() {
		return conditions;
	}
	
	public Vector getImplementations() {
		return implementations;
	}
	
	public String toString() {
		// The middle bracket shows whether any implementation entry exists, for example [true].
		return "Conditions"+conditions.toString()+"["+!implementations.isEmpty()+"]"+"["+metadataProtectionLevel+"]";
	}
}
