/*
 * Filters a list of experiences against optional criteria: keyword text, allowed locales, and
 * length and duration ranges. filterExperiences keeps each experience that experienceMatch
 * accepts, in input order. Each criterion applies only when it is set: non-empty text, a non-empty
 * locale array, or a positive maximum.
 */
package net.melvirix.android.jade.models;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ExperienceFilter {

	/** Search keywords */
	public String text;

	/** Locale */
	public String[] locales;

	/** Minimum length in km */
	public int lengthMin;

	/** Maximum length in km */
	public int lengthMax;

	/** Minimum duration in minutes */
	public int durationMin;

	/** Maximum duration in minutes */
	public int durationMax;


	public List<Experience> filterExperiences(List<Experience> experiences) {
		List<Experience> result = new ArrayList<>();
		// A null list gives an empty result rather than null.
		if (experiences != null) {
			for (Experience experience : experiences) {
				if (experienceMatch(experience)) {
					result.add(experience);
				}
			}
		}
		return result;
	}

	public boolean experienceMatch(Experience experience) {
		boolean match = true;

		// Text
		if (!Strings.isNullOrEmpty(text)) {
			// Quoting makes regex characters literal, so "a.b" matches only that exact substring,
			// ignoring case.
			Pattern pattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
			// Name or description are not empty and match
			match = match && ((experience.name != null && pattern.matcher(experience.name).find())
					|| (experience.description != null && pattern.matcher(experience.description).find()));
		}

		// Locale
		if (locales != null && locales.length > 0) {
			match = match && Arrays.asList(locales).contains(experience.locale);
		}

		// Length
		if (lengthMax > 0) {
			// Only lengthMax turns this check on: with lengthMin 0 and lengthMax 10, lengths 0 to
			// 10 inclusive pass.
			match = match && (experience.length >= lengthMin && experience.length <= lengthMax);
		}
		// Duration
		if (durationMax > 0) {
			match = match && (experience.duration >= durationMin && experience.duration <= durationMax);
		}

		return match;
	}
}
