/**
 * A RivalCar whose settings come from the current track's LevelData rows: health, a cooldown
 * shared through RivalCar, and six cumulative marks. update shows the track's name string once,
 * the first time this car's segment minus the player's is at most 4 while bossWaiting is set,
 * skipping RivalCar's update on that frame only.
 */
public final class Hero extends RivalCar
{
    public Hero() {
        super(10, 12 + LevelData.tracks[Engine.trackIndex][13], LevelData.tracks[Engine.trackIndex][13]);
        this.maxHealth = LevelData.tracks[Engine.trackIndex][15];
        this.health = this.maxHealth;
        // Static, so it applies to every RivalCar; a track value of 5 gives (1164 - 420) / 9 = 82.
        RivalCar.cooldown = (1164 - 84 * LevelData.tracks[Engine.trackIndex][8]) / 9;
        // Each mark adds the next heroMarks entry to the previous mark, so entries 10 and 5 give
        // marks 10 and 15.
        this.firstMark = LevelData.heroMarks[Engine.trackIndex][0];
        this.secondMark = this.firstMark + LevelData.heroMarks[Engine.trackIndex][1];
        this.thirdMark = this.secondMark + LevelData.heroMarks[Engine.trackIndex][2];
        this.fourthMark = this.thirdMark + LevelData.heroMarks[Engine.trackIndex][3];
        this.fifthMark = this.fourthMark + LevelData.heroMarks[Engine.trackIndex][4];
        this.sixthMark = this.fifthMark + LevelData.heroMarks[Engine.trackIndex][5];
    }
    
    public final void update(final int elapsed) {
        // The boss waits at its segment until the player comes within four segments, speaks its
        // line once, then races.
        if (this.segment - GameScreen.playerCar.segment <= 4 && GameScreen.bossWaiting) {
            GameScreen.showMessage(Engine.getString(GameConstants.bossNameIds[Engine.trackIndex]), false);
            GameScreen.bossWaiting = false;
            GameScreen.messageOpen = true;
            GameScreen.timeSinceMessage = 10000;
        }
        else {
            super.update(elapsed);
        }
    }
}
