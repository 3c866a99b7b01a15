package com.melnevik.smart.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene of a host: a named group of device actions run together. index is the number the host
 * gave it; actionNum is kept equal to actions.size().
 */
public class Scene implements Serializable {

	private static final long serialVersionUID = 1L;

	public int index;
	public String name = "";
	public int actionNum;
	public List<SceneAction> actions = new ArrayList<SceneAction>();

	public Scene() {
	}

	@Override
	public String toString() {
		return "Scene index=" + index + " name=" + name + " actionNum=" + actionNum + " actions=" + actions;
	}
}
