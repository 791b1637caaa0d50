/*
 * Orders score,name records by the integer before the first comma, highest first: -1 means the
 * first record precedes, and equal scores compare as equivalent.
 */
package mochi;

import javax.microedition.rms.RecordComparator;

final class HiScoreComparator implements RecordComparator {
// スコアの高い順に並べる
    public int compare(byte[] rec1, byte[] rec2) {
        String sData1=new String(rec1);
        int pos=sData1.indexOf(",");
        int sc1=Integer.parseInt(sData1.substring(0,pos));
        String sData2=new String(rec2);
        pos=sData2.indexOf(",");
        int sc2=Integer.parseInt(sData2.substring(0,pos));
        if ( sc1 == sc2 ) {
            return 0 ;
        } else if (sc1 > sc2 ) {
            return -1;
        } else {
            return 1;
        }
    }
}
