/*
 * Lists soft dialpad keys, hardware digit and letter keys, and a second set of hardware letter
 * keys suffixed Espresso. Positions are significant because they drive the ordinal lookups below.
 * There are 78 constants: soft keys occupy 0 to 14, hardware digits 15 to 24, letters A to Z 25 to
 * 50, AT 51, and the Espresso letters 52 to 77.
 */
package com.android.htcdialer.search;

public enum SmartKeyIndex {
    SW_KEY_0,
    SW_KEY_1,
    SW_KEY_2,
    SW_KEY_3,
    SW_KEY_4,
    SW_KEY_5,
    SW_KEY_6,
    SW_KEY_7,
    SW_KEY_8,
    SW_KEY_9,
    SW_KEY_STAR,
    SW_KEY_POUND,
    SW_KEY_PLUS,
    SW_KEY_STAR_P,
    SW_KEY_STAR_W,
    HW_KEY_0,
    HW_KEY_1,
    HW_KEY_2,
    HW_KEY_3,
    HW_KEY_4,
    HW_KEY_5,
    HW_KEY_6,
    HW_KEY_7,
    HW_KEY_8,
    HW_KEY_9,
    HW_KEY_A,
    HW_KEY_B,
    HW_KEY_C,
    HW_KEY_D,
    HW_KEY_E,
    HW_KEY_F,
    HW_KEY_G,
    HW_KEY_H,
    HW_KEY_I,
    HW_KEY_J,
    HW_KEY_K,
    HW_KEY_L,
    HW_KEY_M,
    HW_KEY_N,
    HW_KEY_O,
    HW_KEY_P,
    HW_KEY_Q,
    HW_KEY_R,
    HW_KEY_S,
    HW_KEY_T,
    HW_KEY_U,
    HW_KEY_V,
    HW_KEY_W,
    HW_KEY_X,
    HW_KEY_Y,
    HW_KEY_Z,
    HW_KEY_AT,
    HW_KEY_A_Espresso,
    HW_KEY_B_Espresso,
    HW_KEY_C_Espresso,
    HW_KEY_D_Espresso,
    HW_KEY_E_Espresso,
    HW_KEY_F_Espresso,
    HW_KEY_G_Espresso,
    HW_KEY_H_Espresso,
    HW_KEY_I_Espresso,
    HW_KEY_J_Espresso,
    HW_KEY_K_Espresso,
    HW_KEY_L_Espresso,
    HW_KEY_M_Espresso,
    HW_KEY_N_Espresso,
    HW_KEY_O_Espresso,
    HW_KEY_P_Espresso,
    HW_KEY_Q_Espresso,
    HW_KEY_R_Espresso,
    HW_KEY_S_Espresso,
    HW_KEY_T_Espresso,
    HW_KEY_U_Espresso,
    HW_KEY_V_Espresso,
    HW_KEY_W_Espresso,
    HW_KEY_X_Espresso,
    HW_KEY_Y_Espresso,
    HW_KEY_Z_Espresso
    ;

    /**
     * Scans values() linearly with a counter. It returns null instead of throwing when index is
     * negative or is 78 or more. For example, getKey(10) yields SW_KEY_STAR and getKey(78) yields
     * null.
     */
    public static SmartKeyIndex getKey(int index){

        SmartKeyIndex ret = null;

        int count = 0;

         for (SmartKeyIndex key : values()){

            // The post-increment compares before counting up, so the first constant matches index
            // 0.
            if (count++ == index){

                ret = key;

                break;

            }

        }

        return ret;

    }
    
    /**
     * Returns 52. The value shifts if constants are inserted above HW_KEY_A_Espresso.
     */
    public static int getDeviceHWkeyAOrdinal(){
        return HW_KEY_A_Espresso.ordinal();
    }
    /**
     * Returns 53, one past the ordinal returned by getDeviceHWkeyAOrdinal.
     */
    public static int getDeviceHWkeyWithPlusOrdinal(){
        return HW_KEY_B_Espresso.ordinal();
    }
}
