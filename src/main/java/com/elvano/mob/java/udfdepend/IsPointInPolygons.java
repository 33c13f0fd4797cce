package com.elvano.mob.java.udfdepend;

import com.mob.dm.lldistance.job.TestIsIn;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConverters;
import scala.collection.Seq;

public class IsPointInPolygons {

	/**
	 * Whether the point (x = lng, y = lat) lies in the polygon of the given vertices. A point on an
	 * edge counts as inside; TestIsIn.isIn holds the rule.
	 */
	public Boolean isPointInPolygonsJudge(Double lat, Double lng,
			List<Double> polygonXA, List<Double> polygonYA) {
		return TestIsIn.isIn(lng, lat, toSeq(polygonXA), toSeq(polygonYA));
	}

	private static Seq<Object> toSeq(List<Double> values) {
		return JavaConverters.asScalaBufferConverter(new ArrayList<Object>(values)).asScala();
	}
}
