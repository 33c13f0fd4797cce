/*
 * Tests one point against several polygons and returns one comma-separated flag per polygon: 1
 * when IsPointInPolygons judges the point inside, else 0. The point text is "x,y". The polygon
 * text holds polygons separated by '#', each written as a run of bracketed "x,y" vertices. Each
 * polygon's vertices pass through udfdepend.Area into two parallel coordinate lists before it is
 * judged.
 */
package com.elvano.mob.java.udf;

import com.elvano.mob.java.udfdepend.Area;
import com.elvano.mob.java.udfdepend.IsPointInPolygons;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;

public class IsPointInPolygon extends UDF {

	/**
	 * Sample run with one point and three polygons, which prints three flags.
	 */
	public static void main(String[] args) {
		IsPointInPolygon demo = new IsPointInPolygon();
		Text text = demo.evaluate(
				new Text("104.074425,30.661519"),
				new Text(
						"[104.07037,30.599452],[104.073946,30.599483],[104.074053,30.594991],[104.070442,30.59496]#[104.078432,30.661542],[104.078926,30.662218],[104.077381,30.66339],[104.077327,30.664237],[104.074066,30.664284],[104.074012,30.662513],[104.072422,30.662466],[104.072602,30.66082],[104.076914,30.660595],[104.077606,30.661814],[104.078477,30.661503]#[104.078383,30.700379],[104.078491,30.699797],[104.079264,30.698493],[104.080935,30.698392],[104.080997,30.70031]"));
		System.out.println(text.toString());
	}

	/**
	 * Replaced by a new Text on each call rather than reused.
	 */
	Text result = new Text();
	Text lastPatternText = new Text();

	public Text evaluate(Text pointText, Text patternText) {
		// Null inputs give SQL null. The point text must hold at least two comma-separated
		// numbers, or parsing throws.
		if ((pointText == null) || (patternText == null)) {
			return null;
		}
		String[] dot1 = pointText.toString().split(",");
		Double lng1 = Double.valueOf(dot1[0]);
		Double lat1 = Double.valueOf(dot1[1]);
		String res = "";
		// Matches the text after each '[' up to the next ']', so "[1.5,2],[3,4]" yields "1.5,2"
		// and "3,4"; text outside brackets is ignored.
		Pattern p = Pattern.compile("(?<=\\[)[^\\]]+");
		String[] polygon_array = patternText.toString().split("#");
		for (int i_polygon = 0; i_polygon < polygon_array.length; i_polygon++) {
			List<Area> areas = new ArrayList<Area>();
			Matcher m = p.matcher(polygon_array[i_polygon]);
			while (m.find()) {
				String vertex = m.group();
				String[] dot2 = vertex.split(",");
				Double lng2 = Double.valueOf(dot2[0]);
				Double lat2 = Double.valueOf(dot2[1]);
				areas.add(new Area(lng2, lat2));
			}

			ArrayList<Double> polygonXA = new ArrayList<Double>();
			ArrayList<Double> polygonYA = new ArrayList<Double>();

			for (int i = 0; i < areas.size(); i++) {
				Area area = areas.get(i);
				polygonXA.add(area.getPx());
				polygonYA.add(area.getPy());
			}

			IsPointInPolygons point = new IsPointInPolygons();
			// Arguments go as lat1, then lng1, then the two vertex lists.
			Boolean flag = point
					.isPointInPolygonsJudge(lat1, lng1, polygonXA, polygonYA);
			// Each flag is written with a leading comma and the first comma is cut off below:
			// flags 0, 1, 0 build ",0,1,0" and return "0,1,0".
			res = res + (flag ? ",1" : ",0");
		}
		result = new Text(res.substring(1));
		return result;
	}

}
