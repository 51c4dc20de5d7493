package com.evnoria.xpc;

/**
 * One method of an XPC object: its name and the plugin class that runs it.
 */
public class DDXpcMethod {

	private String name;
	private String pluginClass;

	public DDXpcMethod(String name, String pluginClass) {
		this.name = name;
		this.pluginClass = pluginClass;
	}

	public String getName() {
		return name;
	}

	public String getPluginClass() {
		return pluginClass;
	}

	/**
	 * Every method may be answered from a snapshot file (xpc-snapshot/) when the
	 * development mode is not "production" and the file exists.
	 */
	public boolean useSnapshot() {
		// True for every method, so only the mode and the file's existence decide whether a
		// snapshot is used.
		return true;
	}

	@Override
	public String toString() {
		return "DDXpcMethod[" + name + "=" + pluginClass + "]";
	}
}
