/*
 * Decides whether the user belongs to a carrier partner. After sign up, the account's subscription
 * category is compared with the partner's main account category. Before sign up, the SIM's
 * operator code is looked up in the partner's list, with a looser country check as a fallback.
 * getCarrier combines both checks to report a carrier name.
 */
package com.brivelin.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brivelin.base.BriveLinCentral;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Subscription;

import java.util.Arrays;
import java.util.List;

/**
 * Carrier partners: after sign up a user belongs to a partner through the account category, before
 * it through the SIM card of the phone.
 */
public final class Partnerships {

	public enum Partner {
		AIRTEL("airtel", "in", "40410", "40431", "40440", "40445", "40449", "40490", "40492", "40493", "40494",
				"40495", "40496", "40497", "40498", "40551", "40552", "40553", "40554", "40555", "40556"),
		GLOBE("globe", "ph", "51502");

		private final String mainAccountCategory;
		private final String countryIso;
		/**
		 * Operator codes as TelephonyManager.getSimOperator returns them (MCC followed by MNC),
		 * matched exactly.
		 */
		private final List<String> mccMncs;

		Partner(String mainAccountCategory, String countryIso, String... mccMncs) {
			this.mainAccountCategory = mainAccountCategory;
			this.countryIso = countryIso;
			this.mccMncs = Arrays.asList(mccMncs);
		}

		/** Account category given to the accounts created for this partner */
		public String getMainAccountCategory() {
			return mainAccountCategory;
		}
	}

	private Partnerships() {
	}

	/**
	 * Whether the signed-in user's account category is the partner's.
	 */
	public static boolean belongsToPartner(Partner partner) {
		Skeleton data = BriveLinCentral.getData();
		// No session, no user or no subscription means no partner.
		if (data == null || data.user == null) {
			return false;
		}
		Subscription subscription = data.user.subscription;
		// Comparing from the partner side keeps a null account category from throwing; it just
		// gives false.
		return subscription != null && partner.getMainAccountCategory().equals(subscription.getAccountCategory());
	}

	/**
	 * Before sign up: whether the SIM card is one of the partner's networks.
	 */
	public static boolean belongsToPartnerPreSignup(Context context, Partner partner) {
		String simOperator = getTelephonyManager(context).getSimOperator();
		// No SIM gives an empty operator, which never matches.
		return !TextUtils.isEmpty(simOperator) && partner.mccMncs.contains(simOperator);
	}

	/**
	 * Before sign up: whether the SIM or the network is in the partner's country, so the phone may be
	 * on the partner's network though the SIM does not tell it.
	 */
	public static boolean couldBelongToPartnerPreSignup(Context context, Partner partner) {
		if (belongsToPartnerPreSignup(context, partner)) {
			return true;
		}
		TelephonyManager tm = getTelephonyManager(context);
		// Either the SIM's country or the current network's country is enough, so a phone can pass
		// without a partner SIM.
		return partner.countryIso.equalsIgnoreCase(tm.getSimCountryIso())
				|| partner.countryIso.equalsIgnoreCase(tm.getNetworkCountryIso());
	}

	/**
	 * Name of the partner the user belongs to (by account, or else by SIM), or the SIM operator's
	 * name.
	 */
	public static String getCarrier(Context context) {
		// Partners are tried in declaration order, and the first match wins.
		for (Partner partner : Partner.values()) {
			if (belongsToPartner(partner) || belongsToPartnerPreSignup(context, partner)) {
				// Returns the enum constant's name, for example "GLOBE", not the account category
				// "globe".
				return partner.name();
			}
		}
		// Used when no partner matches by account or by SIM.
		return getTelephonyManager(context).getSimOperatorName();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
