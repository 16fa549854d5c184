public final class Hero extends Racer
{
    /**
     * Every stat comes from the selected hero's row, so the selection must be made before
     * construction.
     */
    public Hero() {
        super(10, 12 + GameData.heroStats[Engine.selectedHero][13], GameData.heroStats[Engine.selectedHero][13]);
        this.maxPower = GameData.heroStats[Engine.selectedHero][15];
        this.power = this.maxPower;
        // A higher stat 8 shortens the shared cooldown; a value of 5 gives (1164 - 420) / 9 = 82.
        Racer.cooldown = (1164 - 84 * GameData.heroStats[Engine.selectedHero][8]) / 9;
        this.firstMark = GameData.heroMarks[Engine.selectedHero][0];
        // The marks are cumulative: each is the previous one plus the hero's next step.
        this.secondMark = this.firstMark + GameData.heroMarks[Engine.selectedHero][1];
        this.thirdMark = this.secondMark + GameData.heroMarks[Engine.selectedHero][2];
        this.fourthMark = this.thirdMark + GameData.heroMarks[Engine.selectedHero][3];
        this.fifthMark = this.fourthMark + GameData.heroMarks[Engine.selectedHero][4];
        this.sixthMark = this.fifthMark + GameData.heroMarks[Engine.selectedHero][5];
    }
    
    public final void advance(final int n) {
        // Within four segments of the leader's fifth mark, with sound off, the level restarts
        // instead of advancing.
        if (this.segment - Opponents.leader.fifthMark <= 4 && RaceState.soundOff) {
            RaceState.startLevel(Engine.resolveKey(Constants.heroKeys[Engine.selectedHero]), false);
            RaceState.soundOff = false;
            RaceState.menuOpen = true;
            RaceState.timer = 10000;
        }
        else {
            super.advance(n);
            if (!RaceState.soundOff && !RaceState.firstRunFlag) {}
        }
    }
}
