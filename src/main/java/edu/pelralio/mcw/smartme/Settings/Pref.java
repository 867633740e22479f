package edu.pelralio.mcw.smartme.Settings;

/**
 * One stored setting: the key it is kept under and the value it has until something is stored.
 */
public class Pref {

	String name;
	Object def;

	public Pref(String name, Object def) {
		this.name = name;
		this.def = def;
	}

	public String getName() {
		return name;
	}

	public Object getDefault() {
		return def;
	}
}
