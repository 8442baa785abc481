/*
 * Models the four quarter-turn rotations, with value k standing for k × 90°.
 */
package tv.dalvorio.dalvorio.opengl;

public enum Rotation {
    R0(0), R90(1), R180(2), R270(3);
    private int value;
    Rotation(int value) {
        this.value = value;
    }
    protected int getValue() {
        return value;
    }
    protected float getRadian() {
        return (float) (value * Math.PI / 2.0);
    }
    protected Rotation next() {
        return Rotation.parse((value + 1) % 4);
    }
    protected Rotation prev() {
        return Rotation.parse((value + 3) % 4);
    }

    public static Rotation parse(int value) {
        // Adding 4 folds -1 to -3 onto 3 to 1, but a value below -4 keeps a negative remainder,
        // matches no constant and returns null.
        int index = (value + 4) % 4;
        for (Rotation r : values()) {
            if (r.value == index) {
                return r;
            }
        }
        return null;
    }
}
