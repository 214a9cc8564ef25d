/*
 * Supplies two modifiers and the type and label strings used when exporting contacts.
 * AppPrefsModifier works out the default contacts account for a preferences record. It picks the
 * user tag or the automatic tag, finds the account for that tag, and maps it to an exported
 * accountId by searching ContactsDataExport.contactSets. AssociateHandler rewrites each associate
 * row of a contact, such as phone numbers, emails, ims, addresses and urls. It turns the stored
 * label or service name into one of the TYPE_ or LABEL_ strings. Each translation logs a warning
 * for unknown input and falls back to an "other" or "default" value.
 */
package com.belraria.contactexport;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.dataexport.AssociateModifier;
import com.belraria.dataexport.DataExport;
import com.belraria.dataexport.DataModifier;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;

import java.util.HashMap;
import java.util.Iterator;

public class ContactsDataHandler {

    final static long freeFormLocationClassId = 0L;
    final static long phoneNumClassId = 0L;
    final static long emailAddrClassId = 0L;

    /**
     * Output values written into the "type" entry of associate rows. The LABEL_ strings below are
     * used only for the "label" entry of im rows.
     */
    final static String TYPE_HOME = "type_home";
    final static String TYPE_WORK = "type_work";
    final static String TYPE_OTHER = "type_other";
    final static String TYPE_MOBILE = "type_mobile";
    final static String TYPE_PAGER = "type_pager";
    final static String TYPE_PERSONAL_FAX = "type_personal_fax";
    final static String TYPE_WORK_FAX = "type_work_fax";
    final static String TYPE_MAIN = "type_main";
    final static String TYPE_SIM = "type_sim";

    final static String TYPE_PERSONAL = "type_personal";
    final static String TYPE_HOME2 = "type_home2";
    final static String TYPE_WORK2 = "type_work2";
    final static String TYPE_ASSISTANT = "type_assistant";
    final static String TYPE_CAR = "type_car";
    final static String TYPE_RADIO = "type_radio";
    final static String TYPE_COMPANY = "type_company";
    final static String TYPE_HOMEPAGE = "type_homepage";
    final static String TYPE_BLOG = "type_blog";
    final static String TYPE_FTP = "type_ftp";
    final static String TYPE_PROFILE = "type_profile";
    final static String TYPE_AIM = "type_aim";
    final static String TYPE_YAHOO = "type_yahoo";
    final static String TYPE_GOOGLE = "type_gtalk";
    final static String TYPE_MSN = "type_msn";
    final static String TYPE_JABBER = "type_jabber";
    final static String TYPE_ICQ = "type_icq";
    final static String TYPE_IRC = "type_irc";
    final static String TYPE_QQ = "type_qq";
    final static String TYPE_SKYPE = "type_skype";
    final static String TYPE_YJP = "type_yjp";
    final static String TYPE_LCS = "type_lcs";
    final static String TYPE_DOTMAC = "type_dotmac";
    final static String TYPE_DEFAULT = "type_default";
    final static String LABEL_HOME = "label_home";
    final static String LABEL_WORK = "label_work";
    final static String LABEL_OTHER = "label_other";

    /**
     * One instance of each modifier per handler, with package visibility so that other classes in
     * the package can use them.
     */
    AppPrefsModifier appPrefsModifier = new AppPrefsModifier();
    AssociateHandler associateHandler = new AssociateHandler();


	private class AppPrefsModifier implements DataModifier
	{
		public void modify(Database db, HashMap<String, Object> obj) throws ActiveRecordException
		{
			// Map default account on palmprofile to AccountID for that account  
			String userDATag = (String)obj.get("_userDefaultAccountTag");
			String autoDATag = (String)obj.get("_autoDefaultAccountTag");
			// The user-chosen tag wins when it is non-null and non-empty. Otherwise the automatic
			// tag is used, and it may itself be null.
			String defaultAccountTag = (null != userDATag && !"".equals(userDATag)) ? userDATag : autoDATag ;
			String defaultAccountARId = "";
			Object defaultAccountId = "";

			// Only an account registered for the CONTACTS service is looked up. When none is
			// found, the id stays "" and the contact set search below is skipped.
			Account defaultAccount = AccountManager.findAccountByTagAndService(defaultAccountTag, "CONTACTS");
			if(null != defaultAccount){
				defaultAccountARId = defaultAccount.getIdAsString();
			}
			if(null != defaultAccountARId && !"".equals(defaultAccountARId)) {
			    HashMap<String, Object> contactSet;
				// Takes the accountId of the first contact set whose _araccountId string equals
				// the account's id. Later sets with the same id are ignored.
				for (Iterator iterator = ContactsDataExport.contactSets.iterator(); iterator.hasNext();) {
				    contactSet = (HashMap<String, Object>)iterator.next();
                    String setAccountARId = (String)contactSet.get("_araccountId");
                    if(null != setAccountARId && setAccountARId.equals(defaultAccountARId)) {
                        defaultAccountId = contactSet.get("accountId");
                        break;
                    }
                }
			}		    
			// defaultAccountId is always written, and it is "" when there is no account or no
			// matching contact set.
			obj.put("defaultAccountId", defaultAccountId);
		}
	}

	private class AssociateHandler implements AssociateModifier
	{

        /* (non-Javadoc)
         * @see com.belraria.dataexport.AssociateModifier#modify(java.lang.String, java.util.HashMap)
         */
        public void modify(String name, HashMap<String, Object> obj)
        {
            // The row's shape is chosen by the associate name. Phone numbers, emails, ims and
            // addresses need a non-null Integer _label, because it is unboxed straight away. URLs
            // carry a String _label. customFields and unrecognised names leave the row unchanged.
            if(name.equals("phoneNumbers")) {
                int phoneLabel = ((Integer)obj.get("_label"));
                obj.put("type", translatePhoneLabelToType(phoneLabel));
            } else if(name.equals("emails")) {
                int emailLabel = ((Integer)obj.get("_label"));
                obj.put("type", translateEmailLabelToType(emailLabel));
            } else if(name.equals("ims")) {
                // serviceName
                String serviceName = ((String)obj.get("_serviceName"));
                // IM rows get both a "type", from their service name, and a "label", from their
                // numeric label.
                obj.put("type", translateIMServiceNameToType(serviceName));
                // label
                int imLabel = ((Integer)obj.get("_label"));
                obj.put("label", translateIMLabelToType(imLabel));
            } else if(name.equals("addresses")) {
                // label
                int addressLabel = ((Integer)obj.get("_label"));
                obj.put("type", translateAddressLabelToType(addressLabel));
            } else if(name.equals("urls")) {
                // label
                String urlLabel = ((String)obj.get("_label"));
                obj.put("type", translateUrlLabelToType(urlLabel));
            } else if(name.equals("customFields")) {
            	//do nothing
            }
        }

		/**
		 * Maps labels 0 to 8 in order to home, work, other, mobile, pager, personal fax, work fax,
		 * main and SIM. For example, 3 becomes "type_mobile". Any other number is logged and
		 * stored as "type_other".
		 */
		private String translatePhoneLabelToType(int phoneLabel) {
			switch(phoneLabel) {
			    case 0: return TYPE_HOME;
			    case 1: return TYPE_WORK;
			    case 2: return TYPE_OTHER;
			    case 3: return TYPE_MOBILE;
			    case 4: return TYPE_PAGER;
			    case 5: return TYPE_PERSONAL_FAX;
			    case 6: return TYPE_WORK_FAX;
			    case 7: return TYPE_MAIN;
			    case 8: return TYPE_SIM;
			    default:
			        DataExport.logger.warning("Contacts Data Export: got unknown phone type: '" + phoneLabel + "'.  Storing 'other' as the type.");
			        return TYPE_OTHER;
			}
		}

        /**
         * Only 0, 1 and 2 have a meaning here; any other value is logged and treated as other.
         */
        private String translateEmailLabelToType(int emailLabel) {
            // note:  email type needs to be one of: TYPE_HOME, TYPE_WORK, TYPE_OTHER
            switch(emailLabel) {
                case 0: return TYPE_HOME;
                case 1: return TYPE_WORK;
                case 2: return TYPE_OTHER ;
                default:
                    DataExport.logger.warning("Contacts Data Export: got unknown email type: '" + emailLabel + "'.  Storing 'other' as the type.");
                    return TYPE_OTHER ;
            }
        }

        /**
         * The service name must match exactly, case included. For example, "gmail" becomes
         * "type_gtalk". A null or unlisted name is logged and becomes "type_default", as does
         * "noDomain" without a warning.
         */
        private String translateIMServiceNameToType(String imName) {
            if("aol".equals(imName)) {
                return TYPE_AIM;
            } else if(".mac".equals(imName)) {
                return TYPE_DOTMAC;
            } else if("gmail".equals(imName)) {
                return TYPE_GOOGLE;
            } else if("icq".equals(imName)) {
                return TYPE_ICQ;
            } else if("irc".equals(imName)) {
                return TYPE_IRC;
            } else if("jabber".equals(imName)) {
                return TYPE_JABBER;
            } else if("lcs".equals(imName)) {
                return TYPE_LCS;
            } else if("msn".equals(imName)) {
                return TYPE_MSN;
            } else if("noDomain".equals(imName)) {
                return TYPE_DEFAULT;
            } else if("qq".equals(imName)) {
                return TYPE_QQ;
            } else if("skype".equals(imName)) {
                return TYPE_SKYPE;
            } else if("yahoo".equals(imName)) {
                return TYPE_YAHOO;
            } else if("yjp".equals(imName)) {
                return TYPE_YJP;
            } else {
                DataExport.logger.warning("Contacts Data Export: got unknown im serviceName: '" + imName + "'.  Storing 'default' as the type.");
                return TYPE_DEFAULT;
            }
        }

        /**
         * Maps 0, 1 and 2 to the home, work and other labels; any other value is logged and
         * becomes the other label.
         */
        private String translateIMLabelToType(int imLabel) {
            // note:  im label needs to be one of: LABEL_HOME, LABEL_WORK, LABEL_OTHER
            switch(imLabel) {
                case 0: return LABEL_HOME;
                case 1: return LABEL_WORK;
                case 2: return LABEL_OTHER;
                default:
                    DataExport.logger.warning("Contacts Data Export: got unknown im label: '" + imLabel + "'.  Storing 'other' as the label.");
                    return LABEL_OTHER;
            }
        }

        /**
         * Same mapping as for email: 0, 1 and 2 are home, work and other, and anything else is
         * logged as other.
         */
        private String translateAddressLabelToType(int addressLabel) {
            // note:  address type needs to be one of: TYPE_HOME, TYPE_WORK, TYPE_OTHER
            switch(addressLabel) {
                case 0: return TYPE_HOME;
                case 1: return TYPE_WORK;
                case 2: return TYPE_OTHER;
                default:
                    DataExport.logger.warning("Contacts Data Export: got unknown address type: '" + addressLabel + "'.  Storing 'other' as the type.");
                    return TYPE_OTHER;
            }
        }

        /**
         * Matching ignores case, so "Work" gives "type_work". "webpage" maps to "type_other"
         * without a warning. A null label fails every comparison and is logged as other.
         */
        private String translateUrlLabelToType(String urlLabel) {
            // note:  url type needs to be one of: TYPE_HOME, TYPE_WORK, TYPE_OTHER
            if("work".equalsIgnoreCase(urlLabel)) {
                return TYPE_WORK;
            } else if("home".equalsIgnoreCase(urlLabel)) {
                return TYPE_HOME;
            } else if("webpage".equalsIgnoreCase(urlLabel)) {
                return TYPE_OTHER;
            } else {
                DataExport.logger.warning("Contacts Data Export: got unknown url label: '" + urlLabel + "'.  Storing 'other' as the type.");
                return TYPE_OTHER;
            }
        }
	}
}
