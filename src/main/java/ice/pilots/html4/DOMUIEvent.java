package ice.pilots.html4;

/**
 * A user interface event: a mouse, key or focus event coming from the view, with its coordinates,
 * scroll offset, pointer movement, modifier keys, key codes and the form control it came from.
 * The position is the inherited posX/posY, which the boxes overwrite with box-local coordinates
 * while the event is dispatched.
 */
public class DOMUIEvent extends DOMEvent {

    int screenX, screenY;
    int clientX, clientY;
    int keyCode;
    int charCode;
    short button;
    ObjectPainter objectPainter;

    boolean altKey, ctrlKey, shiftKey;
    int scrollX, scrollY;
    int deltaX, deltaY;

    DOMUIEvent(String type) {
        super(type);
    }

    DOMUIEvent(int typeId) {
        super(typeId);
    }

    /**
     * An event derived from original (a mouseout or mouseover made from a move, or an event
     * redirected to a map area): it keeps the user interface state of original with a new type and
     * target. original may be null.
     */
    DOMUIEvent(int typeId, DNode target, DOMUIEvent original) {
        super(typeId, target);
        // With no original, every field keeps its default of 0, false or null.
        if (original != null) {
            // The position is copied too, so a derived event starts where the original was until
            // the boxes overwrite it during dispatch.
            posX = original.posX;
            posY = original.posY;
            screenX = original.screenX;
            screenY = original.screenY;
            clientX = original.clientX;
            clientY = original.clientY;
            keyCode = original.keyCode;
            charCode = original.charCode;
            button = original.button;
            // Both events refer to the same painter; nothing is duplicated.
            objectPainter = original.objectPainter;
            altKey = original.altKey;
            ctrlKey = original.ctrlKey;
            shiftKey = original.shiftKey;
            scrollX = original.scrollX;
            scrollY = original.scrollY;
            deltaX = original.deltaX;
            deltaY = original.deltaY;
        }
    }

    /**
     * The box-local position while the event is dispatched. It changes as the event passes from
     * box to box.
     */
    public int getPosX() {
        return posX;
    }

    public void setPosX(int x) {
        posX = x;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int y) {
        posY = y;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollX(int x) {
        scrollX = x;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int y) {
        scrollY = y;
    }

    public int getDeltaX() {
        return deltaX;
    }

    public void setDeltaX(int dx) {
        deltaX = dx;
    }

    public int getDeltaY() {
        return deltaY;
    }

    public void setDeltaY(int dy) {
        deltaY = dy;
    }

    /**
     * clientX/clientY and screenX/screenY are set only here or by the copy constructor. The boxes
     * never change them, unlike posX/posY.
     */
    public void setClientCoords(int x, int y) {
        clientX = x;
        clientY = y;
    }

    public int getClientX() {
        return clientX;
    }

    public int getClientY() {
        return clientY;
    }

    public void setScreenCoords(int x, int y) {
        screenX = x;
        screenY = y;
    }

    public int getScreenX() {
        return screenX;
    }

    public int getScreenY() {
        return screenY;
    }

    public boolean getAltKey() {
        return altKey;
    }

    public void setAltKey(boolean b) {
        altKey = b;
    }

    public boolean getCtrlKey() {
        return ctrlKey;
    }

    public void setCtrlKey(boolean b) {
        ctrlKey = b;
    }

    public boolean getShiftKey() {
        return shiftKey;
    }

    public void setShiftKey(boolean b) {
        shiftKey = b;
    }

    /**
     * 0, 1 and 2 for the first, second and third mouse button.
     */
    public void setButton(short b) {
        button = b;
    }

    /**
     * An AWT virtual key code.
     */
    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int code) {
        keyCode = code;
    }

    public int getCharCode() {
        return charCode;
    }

    public void setCharCode(int code) {
        charCode = code;
    }

    /**
     * The form control or embedded object the event came from, or null for the document itself.
     */
    public ObjectPainter getObjectPainter() {
        return objectPainter;
    }

    public void setObjectPainter(ObjectPainter p) {
        objectPainter = p;
    }

}
