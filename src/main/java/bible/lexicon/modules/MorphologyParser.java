/*
 * Turns a dash-separated morphology code into a readable English label, but only for modules
 * flagged both Greek and as having morphology; every other module gets an empty string. parse
 * checks those flags and hands the code to parseTextusReceptus. That method splits the code on
 * '-', classifies the first part with getPartOfSpeech, then reads later parts one character per
 * slot through the case, number, gender, tense, voice, mood and person getters. The integer
 * constants are the part-of-speech ids shared by the classifier and the switch, and no field
 * changes between calls.
 */
package bible.lexicon.modules;

public class MorphologyParser {

	/**
	 * Part-of-speech ids returned by getPartOfSpeech and matched in parseTextusReceptus; 0 is left
	 * for an unrecognised code and matches no case.
	 */
	private final int MP_NOUN = 1;
	private final int MP_ADJECTIVE = 2;
	private final int MP_PRONOUN = 3;
	private final int MP_NUMBER = 4;
	private final int MP_VERB = 5;
	private final int MP_ADVERB = 6;
	private final int MP_PREPOSITION = 7;
	private final int MP_CONJUCTION = 8;
	private final int MP_PARTICLE = 9;
	private final int MP_INTERJECTION = 10;
	private final int MP_ARTICLE = 11;
	private final int MP_HEBREW = 12;
	private final int MP_ARAMAIC = 13;

	public String parse(String sCode, Module module) {
		String sParse = "";
		// unparsed
		if (module.hasMorphology && module.isGreek) {
			// Textus Receptus
			sParse = parseTextusReceptus(sCode);
		}
		return sParse;
	}

	private String parseTextusReceptus (String sCode) {
		String sParse = "";

		// split morphology to parts
		String[] as = sCode.split("-");

		// For "N-NSM" the parts are "N" and "NSM". An unknown first part yields id 0, so the
		// result stays empty. Nominal parts read case, number and gender from slots 0, 1 and 2 of
		// the second part, giving "Noun nom.  sg. masc.", with two spaces because the label "nom.
		// " carries its own.
		if (as.length > 0) {
			// search for part of speech
			switch (getPartOfSpeech(as[0])) {
			case MP_NOUN:
				sParse = "Noun ";
				if (as.length >= 2) {
					sParse += getCase(as[1], 0) + " "
							+ getNumber(as[1], 1) + " "
							+ getGender(as[1], 2);
				}
				break;
			case MP_ADJECTIVE:
				sParse = "Adjective ";
				if (as.length >= 2) {
					sParse += getCase(as[1], 0) + " "
							+ getNumber(as[1], 1) + " "
							+ getGender(as[1], 2);
				}
				break;
			case MP_PRONOUN:
				sParse = "Pronoun ";
				if (as.length >= 2) {
					sParse += getCase(as[1], 0) + " "
							+ getNumber(as[1], 1) + " "
							+ getGender(as[1], 2);
				}
				break;
			case MP_NUMBER:
				break;
			case MP_VERB:
				if (as.length >= 2) {
					// Digits are removed so the letters line up with slots 0 to 2: "2AAI" becomes
					// "AAI", which reads as aorist active indicative.
					as[1] = as[1].replaceAll("[0-9]", "");
					sParse = "Verb " + getTense(as[1], 0) + " " +
							 getVoice(as[1], 1) + " " +
							 getMood(as[1], 2) + " ";
				} else {
					sParse = "Verb ";
				}
				if (as.length >= 3) {
					// A third part starting with 1, 2 or 3 is a person plus number, so "3S" gives
					// "3. person sg.". Any other first letter gets an empty person string, and the
					// part is read as case, number and gender instead, as with "NSM" after a
					// participle.
					if (getPerson(as[2], 0).length() > 0) {
						sParse += getPerson(as[2], 0) + " "
								 +getNumber(as[2], 1);
					} else {
						sParse += getCase(as[2], 0) + " "
								+ getNumber(as[2], 1) + " "
								+ getGender(as[2], 2);
					}
				}
				break;
			case MP_ADVERB:
				if (as.length >= 2) {
					sParse = "Adverb " + getCase(as[1], 0) + " "
							+ getNumber(as[1], 1) + " "
							+ getGender(as[1], 2);
				} else {
					sParse = "Adverb";
				}
				break;
			case MP_PREPOSITION:
				sParse = "Preposition";
				break;
			case MP_CONJUCTION:
				sParse = "Conjuction";
				break;
			case MP_PARTICLE:
				sParse = "Particle";
				break;
			case MP_INTERJECTION:
				sParse = "Interjection";
				break;
			case MP_ARTICLE:
				sParse = "Article ";
				if (as.length >= 2) {
					sParse += getCase(as[1], 0) + " "
							+ getNumber(as[1], 1) + " "
							+ getGender(as[1], 2);
				}
				break;
			case MP_HEBREW:
				sParse = "Hebrew";
				break;
			case MP_ARAMAIC:
				sParse = "Aramaic";
				break;
			}
		}

		// Removes the trailing space left when a code has no further parts, so "Noun " becomes
		// "Noun"; spaces inside the label stay.
		return sParse.trim();
	}

	/*************************************************************************************************************
	 *                                                   LEXICON                                                 *
	 ************************************************************************************************************/

	public int getPartOfSpeech(String sCode) {
		// Matches the whole code exactly and case-sensitively. C, D, F, I, K, Q, R and S all map
		// to pronoun and COND maps to particle; anything else, such as "adv" in lower case,
		// returns 0.
		if (sCode.equals("N")) {
			return MP_NOUN;
		} else if (sCode.equals("A")) {
			return MP_ADJECTIVE;
		} else if (sCode.equals("P")) {
			return MP_PRONOUN;
		} else if (sCode.equals("C")) {
			return MP_PRONOUN;
		} else if (sCode.equals("D")) {
			return MP_PRONOUN;
		} else if (sCode.equals("F")) {
			return MP_PRONOUN;
		} else if (sCode.equals("I")) {
			return MP_PRONOUN;
		} else if (sCode.equals("K")) {
			return MP_PRONOUN;
		} else if (sCode.equals("Q")) {
			return MP_PRONOUN;
		} else if (sCode.equals("R")) {
			return MP_PRONOUN;
		} else if (sCode.equals("S")) {
			return MP_PRONOUN;
		} else if (sCode.equals("S")) {
			return MP_PRONOUN;
		} else if (sCode.equals("V")) {
			return MP_VERB;
		} else if (sCode.equals("ADV")) {
			return MP_ADVERB;
		} else if (sCode.equals("PREP")) {
			return MP_PREPOSITION;
		} else if (sCode.equals("CONJ")) {
			return MP_CONJUCTION;
		} else if (sCode.equals("PRT")) {
			return MP_PARTICLE;
		} else if (sCode.equals("COND")) {
			return MP_PARTICLE;
		} else if (sCode.equals("INJ")) {
			return MP_INTERJECTION;
		} else if (sCode.equals("T")) {
			return MP_ARTICLE;
		} else {
			return 0;
		}
	}

	/**
	 * iNumber is a zero-based slot in sCode. A slot past the end and an unrecognised letter return
	 * an empty string here and in getNumber and getGender; the other getters return null past the
	 * end.
	 */
	public String getCase(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return "";
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'N':
				return "nom. ";
			case 'G':
				return "gen.";
			case 'D':
				return "dat.";
			case 'A':
				return "ac. ";
			case 'V':
				return "voc.";
			default:
				return "";
		}
	}

	public String getNumber(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return "";
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'S':
				return "sg.";
			case 'P':
				return "pl.";
		default:
				return "";
		}
	}

	public String getGender(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return "";
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'M':
				return "masc.";
			case 'F':
				return "fem.";
			case 'N':
				return "neut.";
			case 'I':
				return "irregular";
			default:
				return "";
		}
	}

	public String getTense(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return null;
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'P':
				return "present";
			case 'I':
				return "imperfect";
			case 'F':
				return "future";
			case 'A':
				return "aorist";
			case 'R':
				return "perfect";
			case 'L':
				return "pluperfect";
			default:
				return "";
		}
	}

	public String getVoice(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return null;
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'A':
				return "active";
			case 'M':
				return "middle";
			case 'P':
				return "passive";
			case 'D':
				return "middle deponent";
			case 'O':
				return "passive deponent";
			case 'E':
				return "either middle or passive";
			case 'N':
				return "middle or passive deponent";
			default:
				return "";
		}
	}

	public String getMood(String sCode, int iNumber) {
		// check if number > string length
		if (iNumber > sCode.length() - 1) {
			return null;
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case 'I':
				return "indicative";
			case 'S':
				return "subjunctive";
			case 'M':
				return "imperative";
			case 'N':
				return "infinitive";
			case 'O':
				return "optative";
			case 'P':
				return "participle";
			default:
				return "";
		}
	}

	/**
	 * parseTextusReceptus tests the length of this result to choose between the person reading and
	 * the case reading, so only 1, 2 and 3 count as a person.
	 */
	public String getPerson(String sCode, int iNumber) {
		// check if nummber > string length
		if (iNumber > sCode.length() - 1) {
			return null;
		}
		// return string
		switch (sCode.charAt(iNumber)) {
			case '1':
				return "1. person";
			case '2':
				return "2. person";
			case '3':
				return "3. person";
			default:
				return "";
		}
	}

}
