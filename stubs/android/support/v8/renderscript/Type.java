// Stands in for the RenderScript support library's allocation shape (android.support.v8.renderscript):
// an element and X, Y dimensions (Y is 0 for a 1D type).
package android.support.v8.renderscript;

public class Type {
    private final Element mElement;
    private final int mX, mY;

    private Type(Element element, int x, int y) {
        mElement = element;
        mX = x;
        mY = y;
    }

    public Element getElement() {
        return mElement;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    int getCount() {
        return mX * Math.max(mY, 1);
    }

    public static class Builder {
        private final Element mElement;
        private int mX, mY;

        public Builder(RenderScript rs, Element e) {
            mElement = e;
        }

        public Builder setX(int x) {
            mX = x;
            return this;
        }

        public Builder setY(int y) {
            mY = y;
            return this;
        }

        public Type create() {
            return new Type(mElement, mX, mY);
        }
    }
}
