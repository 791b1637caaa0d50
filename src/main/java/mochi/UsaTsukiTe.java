/*
 * Cycles usaT from NEUTRAL to WAIT, READY and HIT, with Tick counting m_nextcnt down and moving on
 * at 0; WAIT lasts m_wait ticks, READY m_ready and HIT 2. Entering WAIT sets m_wetCount to 5, and
 * each HIT reached while m_wetStat is set (by Mizu or by the NEUTRAL start) uses one of them.
 * While any remain, HIT returns to READY, otherwise to WAIT. Every twelfth HIT lowers m_wait and
 * m_ready by one down to 1, and speed() reports m_ready.
 */
package mochi;

class UsaTsukiTe {
    private final static int U_NEUTRAL=3;
    private final static int U_WAIT=2;
    private final static int U_READY=1;
    private final static int U_HIT=0;

    GameCanvas m_gc;
    int m_stat; // 状態を保持
	boolean m_wetStat=false;
    int m_wetCount=0; // 水をつけられたかどうかの回数蓄積
    long m_score;
    int m_nextcnt;
	int m_wait=10; // 通常速度
	int m_ready=9; // 水を付けられた後の速度

    UsaTsukiTe(GameCanvas gc) {
        m_gc=gc;
        SetStat(U_NEUTRAL); // 位置調整中。常に一巡後
        m_nextcnt=1; // uNeutralの１巡を待って始める
    }

	private void SetStat(int newStat) {
		m_stat=newStat;

		switch(newStat) {
			case U_HIT: {
			    m_nextcnt=2;
                m_score++;
                if(m_wetStat)m_wetCount--;
                m_wetStat=false;
                if ( (m_score % 12)==0 ) {
                    if(m_wait>1)m_wait--;
                    if(m_ready>1)m_ready--;
                }
				break;
			}
			case U_WAIT:
                m_wetCount=5;
			    m_nextcnt=m_wait;
				break;
			case U_READY:
                m_nextcnt=m_ready;
                break;
			case U_NEUTRAL:
				m_wetStat=true;
				break;
		}

	}

    public void Tick() { // 時間経過処理
        if(m_nextcnt>0)m_nextcnt--;
    	switch(m_stat) {
			case U_HIT:
			    if ( m_nextcnt <= 0 ) {
                    if(m_wetCount>0) {
                        SetStat(U_READY);
                        break;
                    }
                    SetStat(U_WAIT);
                }
				break;
			case U_WAIT:
			    if ( m_nextcnt <= 0 ) SetStat(U_READY);
				break;
			case U_READY:
			    if ( m_nextcnt <= 0 ) SetStat(U_HIT);
				break;
			case U_NEUTRAL:
				if ( m_nextcnt <=0 )SetStat(U_WAIT);
				m_score=0; // どのみちスコアは無視
				break;
		}
    }

    public void Mizu() { // 水攻撃
			m_wetStat=true;
    }

    public int status() {
        return m_stat;
    }

	public int speed() {
		return m_ready;
	}

	public long score() {
		return m_score;
	}
}
