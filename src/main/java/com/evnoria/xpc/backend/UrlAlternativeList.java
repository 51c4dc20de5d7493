/*
 * Chooses, for an original URL, the registered alternative URL whose preference values best fit a
 * user's preferences. addAlternativeUrl builds an ordered list per original URL, and re-adding the
 * same alternative URL replaces its preference table. getAlternativeUrl first ranks candidates by
 * a letter score over an ordered list of preference names. It breaks ties, and handles candidates
 * with no letter match, by counting exact matches and then mismatches through numMatch and
 * numMismatch. With no list or no winner, the original URL comes back unchanged.
 */
package com.evnoria.xpc.backend;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlAlternativeList {
	static Logger logger = LoggerFactory.getLogger(UrlAlternativeList.class);
	
	class UiAlternative {
		String newUrl;
		Hashtable<String,String> preferenceValues;
		UiAlternative() {
			preferenceValues = new Hashtable<String,String>();
		}
	};
	/**
	 * Keyed by original URL; a candidate replaces the current best only when strictly better, so
	 * on a full tie the earlier-added alternative wins.
	 */
	private Hashtable<String,Vector<UiAlternative>> uiAlternatives;

	/**
	 * Creates a new <code>UrlAlternativeList</code> instance.
	 *
	 */
	public UrlAlternativeList() {
		uiAlternatives = new Hashtable<String,Vector<UiAlternative>>();
	}
	
	
	public void addAlternativeUrl(String originalUrl, String newUrl, Hashtable<String,String> preferenceValues) {
		Vector<UiAlternative> list = uiAlternatives.get(originalUrl);
		if (list == null) {
			list = new Vector<UiAlternative>();
			uiAlternatives.put(originalUrl, list);
		}
		
		// If we find an existing alternative with same newUrl, replace it
		for (int i = 0; i < list.size(); i++) {
			UiAlternative altUi = list.elementAt(i);
			if (altUi.newUrl.equals(newUrl)) {
				// The caller's table is stored by reference, so later changes to it alter this
				// alternative.
				altUi.preferenceValues = preferenceValues;
				return;
			}
		}

		// Add a new alternative
		UiAlternative altUi = new UiAlternative();
		altUi.newUrl = newUrl;
		altUi.preferenceValues = preferenceValues;
		list.add(altUi);
	}
	
	public String getAlternativeUrl(String originalUrl, Vector<String> preferenceOrder, Hashtable<String,String> userPreferences) {
		Vector<UiAlternative> list = uiAlternatives.get(originalUrl);
		if (list == null)
			return originalUrl;

		UiAlternative bestAltUi = null;
		// Any score of letters A to C sorts before "Z", so the first candidate that matched a
		// letter always becomes best.
		String bestScore = "Z";
		int bestMatched = 0;
		int bestMismatched = 0;
		
		boolean matchedSomething = false;
		
		for (int i = 0; i < list.size(); i++) {
			UiAlternative altUi = list.elementAt(i);
			String score = "";
			matchedSomething = false;
			for (int prefCnt = 0; prefCnt < preferenceOrder.size(); prefCnt++) {
				String prefName = preferenceOrder.elementAt(prefCnt);
				String userValue = userPreferences.get(prefName);
				String uiValue = altUi.preferenceValues.get(prefName);
				// Per name: A when the user has no value or the values agree ignoring case, B when
				// the alternative leaves it unset, C on conflict. Earlier names dominate; with
				// order [lang,color] and user eng/red, alternative eng/blue scores "AC" and beats
				// unset/red at "BA".
				if (userValue == null) {
					score += "A";
				} else if (uiValue == null) {
					score += "B";
				} else if (userValue.equalsIgnoreCase(uiValue)) {
					score += "A";
					matchedSomething = true;
				} else {
					score += "C";
				}
			}
			
			// Save the best entry so far
			if (matchedSomething) {
				int rv = score.compareTo(bestScore);
				if (rv < 0) {
					bestScore = score;
					bestAltUi = altUi;
					// Minus one marks the counts as not yet worked out for the new best; they are
					// computed lazily on a later tie.
					bestMatched = -1;
					bestMismatched = -1;
					continue;
				} else if (rv > 0) {
					// This entry is worse than the best
					continue;
				}
				// This entry is the same as the best
			}
			// Reached on an equal score or when no letter matched; these counts use case-sensitive
			// equals over all of the alternative's keys, not only the ordered names.
			int matched = numMatch(userPreferences,altUi.preferenceValues);
			if (matched == 0) {
				// Nothing matched, so this entry cannot be better
			} else if (bestMatched < 0) {
				// A negative count means the current best was chosen by score, so its count is
				// computed now for comparison.
				bestMatched = numMatch(userPreferences,bestAltUi.preferenceValues);
				if (matched > bestMatched) {
					bestScore = score;
					bestAltUi = altUi;
					bestMatched = matched;
					bestMismatched = -1;
				} else if (matched == bestMatched) {
					int mismatched = numMismatch(userPreferences,altUi.preferenceValues);
					if (bestMismatched < 0)
						bestMismatched = numMismatch(userPreferences,bestAltUi.preferenceValues);
					if (mismatched < bestMismatched) {
						bestScore = score;
						bestAltUi = altUi;
						bestMatched = matched;
						bestMismatched = mismatched;
					}
				}
			} else if (matched > bestMatched) {
				bestScore = score;
				bestAltUi = altUi;
				bestMatched = matched;
				bestMismatched = -1;
			} else if (matched == bestMatched) {
				int mismatched = numMismatch(userPreferences,altUi.preferenceValues);
				if (bestMismatched < 0)
					bestMismatched = numMismatch(userPreferences,bestAltUi.preferenceValues);
				if (mismatched < bestMismatched) {
					bestScore = score;
					bestAltUi = altUi;
					bestMatched = matched;
					bestMismatched = mismatched;
				}
			}
		}
		return bestAltUi == null ? originalUrl : bestAltUi.newUrl;
	}

	// Returns the number of preferences where the value in userPrefs matches
	// the value in alternativeUrlPrefs.
	private int numMatch(Hashtable<String,String> userPrefs, Hashtable<String,String> alternativeUrlPrefs) {
		int cnt = 0;
		Enumeration<String> keys = alternativeUrlPrefs.keys();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement();
			String altValue = alternativeUrlPrefs.get(name);
			String userValue = userPrefs.get(name);
		
			// Only keys the alternative defines are counted; user keys it lacks add nothing.
			if (userValue != null && userValue.equals(altValue)) {
				cnt++;
			}
		}
		return cnt;	
	}
	
	// Returns the number of mismatches
	private int numMismatch(Hashtable<String,String> userPrefs, Hashtable<String,String> alternativeUrlPrefs) {
		int cnt = 0;
		Enumeration<String> keys = alternativeUrlPrefs.keys();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement();
			String altValue = alternativeUrlPrefs.get(name);
			String userValue = userPrefs.get(name);
			
			// A key counts only when the user has a value that differs; keys the user lacks are
			// ignored.
			if (userValue != null && ! userValue.equals(altValue)) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * With an empty order, selection rests on counts alone. The two eng/red alternatives both
	 * match 2, but the one without touchpad has 0 mismatches against 1 for touchpad N. So the log
	 * shows a-eng-red-touchpad.jsp.
	 */
	public static void main(String[] args) {
		UrlAlternativeList ual = new UrlAlternativeList();
		
		Hashtable<String,String> prefs = new Hashtable<String,String>();
		prefs.put("lang","eng");
		prefs.put("color","blue");
		prefs.put("touchpad","Y");
		ual.addAlternativeUrl("a.jsp", "a-eng-blue-touchpad.jsp", prefs);
		
		prefs = new Hashtable<String,String>();
		prefs.put("lang","chi");
		prefs.put("color","blue");
		prefs.put("touchpad","N");
		ual.addAlternativeUrl("a.jsp", "a-chi-blue-touchpad.jsp", prefs);

		prefs = new Hashtable<String,String>();
		prefs.put("lang","eng");
		prefs.put("color","red");
		prefs.put("touchpad","N");
		ual.addAlternativeUrl("a.jsp", "a-eng-red.jsp", prefs);

		prefs = new Hashtable<String,String>();
		prefs.put("lang","eng");
		prefs.put("color","red");
		ual.addAlternativeUrl("a.jsp", "a-eng-red-touchpad.jsp", prefs);

		Vector<String> order = new Vector<String>();
		
		// Get the best match for a user
		prefs = new Hashtable<String,String>();
		prefs.put("lang","eng");
		prefs.put("color","red");
		prefs.put("touchpad","Z");
		
		String url = ual.getAlternativeUrl("a.jsp",order,prefs);
		logger.debug("New url is " + url);
	}
	
} // UrlAlternativeList
