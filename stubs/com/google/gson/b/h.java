package com.google.gson.b;

/**
 * Stand-in for a shrunk (renamed) library type that the BLE plug-in names only as the parameter
 * of its unused {@code PluginConnection.registerListener}. Nothing calls it, so it has no members.
 */
public interface h {
}
