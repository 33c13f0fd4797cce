package com.elvano.mob.java.udfdepend;

/**
 * One polygon vertex: px is the x (longitude) and py the y (latitude).
 */
public class Area {
	private Double px;
	private Double py;

	public Area(Double px, Double py) {
		this.px = px;
		this.py = py;
	}

	public Double getPx() {
		return px;
	}

	public Double getPy() {
		return py;
	}
}
