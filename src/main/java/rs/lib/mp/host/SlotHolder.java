/*
 * Abstract holder of six SlotContent references, each read and written through its own final
 * getter and setter. No setter checks its argument, so a slot may hold null. Subclasses supply
 * refresh.
 */
package rs.lib.mp.host;

import rs.lib.mp.display.slot.SlotContent;

public abstract class SlotHolder {
    private SlotContent slotA;
    private SlotContent slotB;
    private SlotContent slotC;
    private SlotContent slotD;
    private SlotContent slotE;
    private SlotContent slotF;

    /**
     * Nothing in this class calls refresh; each subclass decides what it redraws.
     */
    public abstract void refresh();

    public final SlotContent getSlotD() {
        return slotD;
    }

    public final SlotContent getSlotB() {
        return slotB;
    }

    public final SlotContent getSlotA() {
        return slotA;
    }

    public final SlotContent getSlotE() {
        return slotE;
    }

    public final SlotContent getSlotF() {
        return slotF;
    }

    public final SlotContent getSlotC() {
        return slotC;
    }

    public final void setSlotD(SlotContent slot) {
        slotD = slot;
    }

    public final void setSlotB(SlotContent slot) {
        slotB = slot;
    }

    public final void setSlotA(SlotContent slot) {
        slotA = slot;
    }

    public final void setSlotE(SlotContent slot) {
        slotE = slot;
    }

    public final void setSlotF(SlotContent slot) {
        slotF = slot;
    }

    public final void setSlotC(SlotContent slot) {
        slotC = slot;
    }
}
