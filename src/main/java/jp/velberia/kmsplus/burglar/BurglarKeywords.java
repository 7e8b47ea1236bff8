/*
 * Two lists of the words that may open a burglar SMS command: localized forms and English
 * spellings. Entries are in matching positions, and the SMS handler compares them ignoring case.
 */
package jp.velberia.kmsplus.burglar;

public class BurglarKeywords {
	public static final String[] LOCALIZED_KEYWORDS = {
		"burglar"	/* "Burglar" */,
		"位置"		/* "Locate" */,
		"削除"		/* "Destroy" */,
		"ロック"	/* "Locking" */,
		"アラーム" /* "Alarm" */,
		"response" /* "Response" */,
		"解除"		/* "Cancellation" */,
			};

	public static final String[] COMMAND_KEYWORDS = {
		"burglar", "locate", "destroy", "locking", "alarm", "response", "cancellation"
	};
}
