/*
 * Holds the IDs of one folder name at a time: processString replaces them and hasMember tests an
 * ID against the last name processed. For example, "ann+bo, cy" gives three IDs. Matching is exact
 * and case-sensitive, and before the first processString call no ID matches.
 */
package edu.gallavan.penumbra.ui.submit;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the user IDs out of a repository folder name: a folder belongs to each of the IDs its
 * name lists, separated by '-', '+', ',' or spaces (for example "alice" or "alice-bob").
 */
public class NameReader {
	private List members = new ArrayList();

	public void processString(String folderName) {
		members.clear();
		StringTokenizer tokens = new StringTokenizer(folderName, "-+, ");
		while (tokens.hasMoreTokens())
			members.add(tokens.nextToken());
	}

	public boolean hasMember(String userID) {
		return members.contains(userID);
	}
}
