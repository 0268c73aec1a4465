/*
 * Static lookup table from operator number strings to country calling code strings, filled once
 * when the class is initialised and read through getCountryCode. Lookups are exact string matches
 * with no trimming or prefix handling, and unknown or null input yields null. Values are stored as
 * text, some with a hyphen such as "1-684", and are returned exactly as stored.
 */
package com.android.htcdialer.assist;

import java.util.HashMap;

/**
 * Holds only static state and a static method, so it is used without creating instances.
 */
public class RoamingAssistMapping {
    
    /**
     * Written only inside the static initialiser below; getCountryCode only reads it afterwards.
     */
    private static final HashMap<String, String> mapping = new HashMap<String, String>();
    
    static {
        // Each put replaces any earlier value for the same key, so when a key appears twice the
        // entry written last wins.
        mapping.put("412", "93");
        mapping.put("276", "355");
        mapping.put("544", "1-684");
        mapping.put("213", "376");
        mapping.put("631", "244");
        mapping.put("344", "1-268");
        mapping.put("722", "54");
        mapping.put("283", "374");
        mapping.put("505", "61");
        mapping.put("232", "43");
        mapping.put("400", "994");
        mapping.put("426", "973");
        mapping.put("470", "880");
        mapping.put("342", "1-246");
        mapping.put("257", "375");
        mapping.put("206", "32");
        mapping.put("702", "501");
        mapping.put("616", "229");
        mapping.put("350", "1-441");
        mapping.put("402", "975");
        mapping.put("736", "591");
        mapping.put("218", "387");
        mapping.put("652", "267");
        mapping.put("724", "55");
        mapping.put("348", "1-284");
        mapping.put("528", "673");
        mapping.put("284", "359");
        mapping.put("613", "226");
        mapping.put("414", "95");
        mapping.put("642", "257");
        mapping.put("456", "855");
        mapping.put("624", "237");
        // Several keys share one value: "302" here and "310" through "316" further down all return
        // "1".
        mapping.put("302", "1");
        mapping.put("625", "238");
        mapping.put("346", "1-345");
        mapping.put("623", "236");
        mapping.put("622", "235");
        mapping.put("730", "56");
        mapping.put("460", "86");
        mapping.put("732", "57");
        mapping.put("654", "269");
        mapping.put("548", "682");
        mapping.put("712", "506");
        mapping.put("219", "385");
        mapping.put("368", "53");
        mapping.put("280", "357");
        mapping.put("230", "420");
        mapping.put("630", "243");
        mapping.put("238", "45");
        mapping.put("638", "253");
        mapping.put("366", "1-767");
        mapping.put("370", "1-809");
        mapping.put("514", "670");
        mapping.put("740", "593");
        mapping.put("602", "20");
        mapping.put("706", "503");
        mapping.put("627", "240");
        mapping.put("657", "291");
        mapping.put("248", "372");
        mapping.put("636", "251");
        mapping.put("750", "500");
        mapping.put("288", "298");
        mapping.put("542", "679");
        mapping.put("244", "358");
        mapping.put("208", "33");
        mapping.put("742", "594");
        mapping.put("547", "689");
        mapping.put("628", "241");
        mapping.put("282", "995");
        mapping.put("262", "49");
        mapping.put("620", "233");
        mapping.put("266", "350");
        mapping.put("202", "30");
        mapping.put("290", "299");
        mapping.put("352", "1-473");
        // Key "340" is put again later with "596"; that later put overwrites this one, so
        // getCountryCode("340") returns "596", never "590".
        mapping.put("340", "590");
        mapping.put("535", "1-671");
        mapping.put("704", "502");
        mapping.put("611", "224");
        mapping.put("632", "245");
        mapping.put("738", "592");
        mapping.put("372", "509");
        mapping.put("708", "504");
        mapping.put("454", "852");
        mapping.put("216", "36");
        mapping.put("274", "354");
        // "404" and "405" both map to "91", so either key gives the same result.
        mapping.put("404", "91");
        mapping.put("405", "91");
        mapping.put("510", "62");
        mapping.put("432", "98");
        mapping.put("272", "353");
        mapping.put("425", "972");
        mapping.put("222", "39");
        mapping.put("338", "1-876");
        mapping.put("374", "1-868");
        // "440" and "441" likewise both give "81".
        mapping.put("440", "81");
        mapping.put("441", "81");
        mapping.put("416", "962");
        // Value with a hyphen in the middle; callers get "7-7" verbatim, not a plain digit string.
        mapping.put("401", "7-7");
        mapping.put("639", "254");
        mapping.put("545", "686");
        mapping.put("419", "965");
        mapping.put("437", "996");
        mapping.put("457", "856");
        mapping.put("247", "371");
        mapping.put("415", "961");
        mapping.put("651", "266");
        mapping.put("618", "231");
        mapping.put("606", "218");
        mapping.put("295", "423");
        mapping.put("246", "370");
        mapping.put("270", "352");
        mapping.put("455", "853");
        mapping.put("294", "389");
        mapping.put("646", "261");
        mapping.put("650", "265");
        mapping.put("502", "60");
        mapping.put("472", "960");
        mapping.put("610", "223");
        mapping.put("278", "356");
        // Second put for "340"; being later in the block, its "596" is what lookups return.
        mapping.put("340", "596");
        mapping.put("609", "222");
        mapping.put("617", "230");
        mapping.put("334", "52");
        mapping.put("259", "373");
        mapping.put("212", "377");
        mapping.put("428", "976");
        mapping.put("297", "382");
        mapping.put("354", "1-664");
        mapping.put("604", "212");
        mapping.put("643", "258");
        mapping.put("649", "264");
        mapping.put("429", "977");
        mapping.put("204", "31");
        mapping.put("362", "599");
        mapping.put("546", "687");
        mapping.put("530", "64");
        mapping.put("710", "505");
        mapping.put("614", "227");
        mapping.put("621", "234");
        mapping.put("467", "850");
        mapping.put("242", "47");
        mapping.put("422", "968");
        mapping.put("410", "92");
        mapping.put("714", "507");
        mapping.put("537", "675");
        mapping.put("744", "595");
        mapping.put("716", "51");
        mapping.put("515", "63");
        mapping.put("260", "48");
        mapping.put("268", "351");
        mapping.put("330", "1-787");
        mapping.put("427", "974");
        mapping.put("629", "242");
        mapping.put("647", "262");
        mapping.put("226", "40");
        mapping.put("250", "7");
        mapping.put("635", "250");
        // Key "n.a" is not numeric; only the exact string "n.a" retrieves "290", which no
        // three-digit operator number can produce.
        mapping.put("n.a", "290");
        mapping.put("356", "1-869");
        mapping.put("358", "1-758");
        mapping.put("308", "508");
        mapping.put("360", "1-784");
        mapping.put("549", "685");
        mapping.put("292", "378");
        mapping.put("626", "239");
        mapping.put("420", "966");
        mapping.put("608", "221");
        mapping.put("220", "381");
        mapping.put("633", "248");
        mapping.put("619", "232");
        mapping.put("525", "65");
        mapping.put("231", "421");
        mapping.put("540", "677");
        mapping.put("637", "252");
        mapping.put("655", "27");
        mapping.put("450", "82");
        mapping.put("214", "34");
        mapping.put("413", "94");
        mapping.put("634", "249");
        mapping.put("746", "597");
        mapping.put("653", "268");
        mapping.put("240", "46");
        mapping.put("228", "41");
        mapping.put("417", "963");
        mapping.put("466", "886");
        mapping.put("436", "992");
        mapping.put("640", "255");
        mapping.put("520", "66");
        mapping.put("364", "1-242");
        mapping.put("607", "220");
        mapping.put("615", "228");
        mapping.put("539", "676");
        mapping.put("605", "216");
        mapping.put("286", "90");
        mapping.put("438", "993");
        mapping.put("376", "1-649");
        mapping.put("641", "256");
        mapping.put("255", "380");
        mapping.put("424", "971");
        // "234" and "235" share "44".
        mapping.put("234", "44");
        mapping.put("235", "44");
        // Consecutive keys "310" to "316" all give "1", the same value as "302"; a number such as
        // "317" is absent and gives null.
        mapping.put("310", "1");
        mapping.put("311", "1");
        mapping.put("312", "1");
        mapping.put("313", "1");
        mapping.put("314", "1");
        mapping.put("315", "1");
        mapping.put("316", "1");

        // Entries are in no sorted order, so checking whether a key exists means scanning the
        // whole block; HashMap lookups do not depend on insertion order.
        mapping.put("748", "598");
        mapping.put("434", "998");
        mapping.put("541", "678");
        mapping.put("225", "379");
        mapping.put("734", "58");
        mapping.put("452", "84");
        mapping.put("421", "967");
        mapping.put("645", "260");
        mapping.put("648", "263");
    }
    
    /**
     * Returns the value for an exact key match, or null when the key is missing; a null argument
     * also returns null because no null key is ever put. For example "724" gives "55" and "999"
     * gives null.
     */
    public static final String getCountryCode(String operatorNumber) {
        // No stored value is null, so a null return always means the key was not found.
        if (mapping.containsKey(operatorNumber)) {
            return mapping.get(operatorNumber);
        }
        return null;
    }
}
