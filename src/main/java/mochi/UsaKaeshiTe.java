/*
 * Keeps usaK's state code, countdown and score. Tick counts m_nextcnt down and moves HIT to READY,
 * WAIT to HIT and NEUTRAL to READY at 0. Each entry into HIT (from Mizu or the end of WAIT) adds 1
 * point, lasts 2 ticks and wets usaT, and Kaeshi enters WAIT for 5 points.
 */
package mochi;

class UsaKaeshiTe {
    private final static int U_NEUTRAL=3;
    private final static int U_WAIT=2;
    private final static int U_READY=1;
    private final static int U_HIT=0;

    GameCanvas m_gc;
    int m_stat; // 状態を保持
    long m_score;
    int m_nextcnt;
    int m_speed;

    UsaKaeshiTe(GameCanvas gc) {
        m_gc=gc;
        m_stat=U_READY;
        m_nextcnt=1;
        m_score=0;
		m_speed=10;
    }

	private void SetStat(int newStat) {
		m_stat=newStat;
		switch(newStat) {
			case U_HIT:
				m_gc.usaT.Mizu();
				m_nextcnt=2;
				m_score+=1;
				break;
			case U_WAIT:
				// The wait scales with usaT's speed and is capped at 6: speed 2 gives 4 ticks, and
				// speed 3 or more gives 6.
				m_nextcnt=m_gc.usaT.speed()*2;
				if(m_nextcnt>6)m_nextcnt=6;
				m_score+=5;
				break;
			case U_READY:
				break;
		}
	}

    public void Tick() { // 時間経過処理
        if(m_nextcnt>0)m_nextcnt--;
    	switch(m_stat) {
			case U_HIT:
			    if ( m_nextcnt <= 0 ) {
                    SetStat(U_READY);
                }
				break;
			case U_WAIT:
			    if ( m_nextcnt <= 0 ) SetStat(U_HIT);
				break;
			case U_NEUTRAL:
			    if ( m_nextcnt <= 0 ) SetStat(U_READY);
				break;
		}
    }

    public void Mizu() {
		SetStat(U_HIT);
    }

    public void Kaeshi() {
		SetStat(U_WAIT);
    }

    public int status() {
        return m_stat;
    }

	public int speed() {
		return m_speed;
	}

	public long score() {
		return m_score;
	}
}
