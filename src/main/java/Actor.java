/**
 * Holds one figure made of a body animation drawn at posX, posY and a head animation drawn at a
 * fixed point looked up from headX and headY by kind and variant. The frame, timer and ended
 * values for each part live in these fields. They are passed to FrameData on every call, which
 * copies them into its one shared slot per animation id before timing or drawing. update advances
 * both parts in states 0 and 1, and finished turns true once both have ended. initAt must run
 * before update or drawing.
 */
public final class Actor {

    byte state;
    byte kind;
    private int headPosX;
    private int headPosY;
    private byte headSequence;
    private byte headFrame;
    private boolean headFinished;
    private byte headTimer;
    private byte variant;
    private int posX;
    private int posY;
    private byte bodySequence;
    private byte bodyFrame;
    private boolean bodyFinished;
    private byte bodyTimer;
    private boolean finished;
    /**
     * Rows are kind 0 to 6 and columns are variant 0 to 11, giving absolute positions that ignore
     * posX and posY; kind 0, variant 4 puts the head at (97, 83).
     */
    public static final int[][] headX = {
        {45, 97, 149, 43, 97, 151, 40, 98, 154, 37, 97, 157},
        {43, 95, 147, 41, 95, 149, 38, 96, 152, 35, 95, 155},
        {46, 98, 150, 44, 98, 152, 41, 99, 155, 38, 98, 157},
        {45, 97, 149, 42, 96, 150, 39, 97, 154, 37, 97, 157},
        {46, 98, 150, 44, 98, 153, 41, 99, 155, 38, 98, 158},
        {44, 96, 148, 42, 96, 150, 39, 97, 153, 36, 96, 156},
        {49, 101, 153, 46, 101, 155, 44, 102, 158, 41, 101, 161}
    };
    public static final int[][] headY = {
        {46, 44, 46, 85, 83, 85, 127, 125, 127, 170, 171, 170},
        {46, 44, 46, 85, 83, 85, 127, 125, 127, 172, 171, 170},
        {48, 45, 47, 86, 84, 86, 128, 126, 128, 171, 172, 171},
        {41, 39, 41, 80, 78, 80, 122, 120, 122, 165, 166, 165},
        {46, 44, 46, 85, 83, 85, 127, 125, 127, 170, 171, 170},
        {46, 44, 46, 85, 83, 85, 127, 125, 127, 170, 171, 170},
        {46, 44, 46, 85, 83, 85, 127, 125, 127, 170, 171, 170}
    };

    public Actor(byte kind) {
        this.kind = kind;
    }

    public final void initAt(byte variant, int x, int y) {
        this.variant = variant;
        posX = x;
        posY = y;
        // setState(0) zeroes the frames and timers and copies finished into both ended flags. The
        // sequence ids it picks are then replaced by 12+variant and 48+kind, which only takes
        // effect in this order.
        setState((byte) 0);
        bodySequence = (byte) (12 + this.variant);
        headPosX = headX[kind][this.variant];
        headPosY = headY[kind][this.variant];
        headSequence = (byte) (48 + kind);
    }

    public final void update() {
        // State 2 only prints and any other state does nothing, so the animations stay on their
        // current frame.
        switch (state) {
            case 0:
                advanceAnimations();
                break;
            case 1:
                advanceAnimations();
                break;
            case 2:
                System.out.println("disapper");
                break;
        }
    }

    private void advanceAnimations() {
        // The returned third byte is 0 when the animation has ended, which is why it is inverted
        // here; byte 0 is the frame and byte 1 the timer.
        byte[] bodyState = FrameData.setAnimState(bodySequence, bodyFrame, bodyTimer, bodyFinished, false);
        bodyFrame = bodyState[0];
        bodyFinished = bodyState[2] == 0;
        bodyTimer = bodyState[1];
        byte[] headState = FrameData.setAnimState(headSequence, headFrame, headTimer, headFinished, false);
        headFrame = headState[0];
        headFinished = headState[2] == 0;
        headTimer = headState[1];
        // finished is only set to true here, and setFinished is the way to clear it. While it is
        // true, setState starts both parts already ended, and advanceFrame then leaves them on
        // frame 0.
        if (bodyFinished && headFinished) {
            finished = true;
        }
    }

    public final void drawBody(SpriteSheet sheet) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                FrameData.playAnimation(sheet, bodySequence, posX, posY, bodyFrame, bodyTimer, bodyFinished, 0);
                break;
        }
    }

    public final void drawHead(SpriteSheet sheet) {
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                FrameData.playAnimation(sheet, headSequence, headPosX, headPosY, headFrame, headTimer, headFinished, 0);
                break;
        }
    }

    public final void setState(byte newState) {
        switch (newState) {
            case 0:
                // For variant up to 11 and kind up to 6, every id stays below 65, FrameData's
                // per-id table size. None falls in the looping range 6 to 11, so each part stops
                // on its last frame.
                bodySequence = (byte) (24 + variant);
                bodyFrame = 0;
                bodyTimer = 0;
                bodyFinished = finished;
                headSequence = (byte) (55 + kind);
                headFrame = 0;
                headTimer = 0;
                headFinished = finished;
                break;
            case 1:
                bodySequence = (byte) (12 + variant);
                bodyFrame = 0;
                bodyTimer = 0;
                bodyFinished = finished;
                headSequence = (byte) (48 + kind);
                headFrame = 0;
                headTimer = 0;
                headFinished = finished;
                break;
        }
        state = newState;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }
}
