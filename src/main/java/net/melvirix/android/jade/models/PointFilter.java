/*
 * Keeps the points whose tags share at least one id with the tags selected in the filter. setTags
 * caches those ids in an array that is used for matching.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointFilter {
	private String[] tagArray;
	private List<Tag> tags;

	public PointFilter() {
	}

	public List<MapPoint> filterPoints(List<MapPoint> points) {
		List<MapPoint> result = new ArrayList<>();
		if (points != null) {
			for (MapPoint point : points) {
				if (pointMatch(point)) {
					result.add(point);
				}
			}
		}
		return result;
	}

	/**
	 * A point passes if the filter has no tags, if the point has no tags, or if any of its tags is
	 * a filter id. Example: filter {a, b} matches point [c, b] on b but rejects point [c].
	 */
	public boolean pointMatch(MapPoint point) {
		boolean match = true;

		// Tags
		if (tagArray != null && tagArray.length > 0) {
			if (point.tags == null || point.tags.size() == 0) {
				// Points without any tags will always show
			} else {
				match = false;
				for (String t : point.tags) {
					if (Arrays.asList(tagArray).contains(t)) {
						match = true;
						break;
					}
				}
			}
		}

		return match;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;

		// Reset first so that a null list leaves an empty array, which lets every point match.
		tagArray = new String[0];
		if (tags != null) {
			tagArray = new String[tags.size()];
			for (int i = 0; i < tags.size(); i++) {
				tagArray[i] = tags.get(i)._id;
			}
		}
	}
}
