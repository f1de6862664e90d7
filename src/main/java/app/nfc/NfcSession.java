/*
 * Reads the tag's session registers through an NfcTagAccessor and splits the NC_REG and NS_REG
 * bytes into one boolean per bit. From those flags it tells which side, the RF reader or the I2C
 * host, may currently read or write the SRAM. The constructor calls refresh() once, so a new
 * session always holds a snapshot. getState() works only on that snapshot, so a caller polling for
 * a state has to call refresh() before each getState().
 */
package app.nfc;

import java.io.IOException;

/**
 * Holds a snapshot of NC_REG and NS_REG taken by refresh(). getState() does no tag I/O, so refresh
 * first to get current values.
 */
public final class NfcSession {
    private final NfcTagAccessor accessor;
    /**
     * Indexed by ConfigFlag ordinal and sized from the enum, so each NC_REG bit has its own slot;
     * statusFlags does the same for NS_REG.
     */
    private final boolean[] configFlags = new boolean[ConfigFlag.values().length];
    private final boolean[] statusFlags = new boolean[StatusFlag.values().length];

    NfcSession(NfcTagAccessor accessor) throws IOException {
        this.accessor = accessor;
        refresh();
    }

    SessionState getState() {
        boolean passThrough = configFlags[ConfigFlag.PASS_THROUGH.ordinal()];
        boolean sramMirrorOn = configFlags[ConfigFlag.SRAM_MIRROR_ON_OFF.ordinal()];
        boolean rfField = statusFlags[StatusFlag.RF_FIELD_PRESENT.ordinal()];
        boolean trDirection = configFlags[ConfigFlag.TRANSFER_DIRECTION.ordinal()];
        boolean i2cLocked = statusFlags[StatusFlag.I2C_LOCKED.ordinal()];
        boolean rfLocked = statusFlags[StatusFlag.RF_LOCKED.ordinal()];
        boolean sramI2cReady = statusFlags[StatusFlag.SRAM_I2C_READY.ordinal()];
        boolean sramRfReady = statusFlags[StatusFlag.SRAM_RF_READY.ordinal()];

        // This is checked first: with pass-through off, SRAM mirroring on, or no RF field, no
        // other state is reported.
        if (!passThrough || sramMirrorOn || !rfField) {
            return SessionState.NOT_PASS_THROUGH;
        }
        // Each usable state needs exactly one side locked, plus matching direction and ready bits.
        // Any other combination falls through to NOT_DEFINED.
        if (trDirection && !i2cLocked && rfLocked && !sramI2cReady) {
            return SessionState.NFC_CAN_WRITE;
        }
        if (!trDirection && !i2cLocked && rfLocked && sramRfReady) {
            return SessionState.NFC_CAN_READ;
        }
        if (!trDirection && i2cLocked && !rfLocked && !sramRfReady) {
            return SessionState.I2C_CAN_WRITE;
        }
        if (trDirection && i2cLocked && !rfLocked && sramI2cReady) {
            return SessionState.I2C_CAN_READ;
        }
        return SessionState.NOT_DEFINED;
    }

    void refresh() throws IOException {
        byte[] sessionRegisters = accessor.readSessionRegisters();
        // A null answer or one under two bytes becomes an IOException, and the flags from the
        // previous refresh stay untouched because the throw comes before any flag is written.
        if (sessionRegisters == null || sessionRegisters.length < 2) {
            throw new IOException("can't read Session Registers");
        }

        byte ncRegister = sessionRegisters[RegisterIndex.NC_REG.ordinal()];
        byte nsRegister = sessionRegisters[RegisterIndex.NS_REG.ordinal()];

        // The mask keeps only the wanted bit after the shift, so the sign extension of a byte such
        // as 0x80 does no harm; e.g. NC_REG 0x41 sets TRANSFER_DIRECTION (bit 0) and PASS_THROUGH
        // (bit 6).
        for (ConfigFlag flag : ConfigFlag.values()) {
            // The enum ordinal is the bit number, so reordering ConfigFlag or StatusFlag changes
            // the decoding.
            configFlags[flag.ordinal()] = ((ncRegister >> flag.ordinal()) & 0x01) == 1;
        }

        for (StatusFlag flag : StatusFlag.values()) {
            statusFlags[flag.ordinal()] = ((nsRegister >> flag.ordinal()) & 0x01) == 1;
        }
    }

    /**
     * The ordinal is the byte offset within the register read, and the enum's size sets how many
     * bytes are kept.
     */
    enum RegisterIndex {
        NC_REG, LAST_NDEF_BLOCK, SRAM_MIRROR, WDT_LS, WDT_MS, I2C_CLOCK_STR, NS_REG, RFU
    }

    enum ConfigFlag {
        TRANSFER_DIRECTION, SRAM_MIRROR_ON_OFF, FD_ON_0, FD_ON_1, FD_OFF_0, FD_OFF_1, PASS_THROUGH, NFCS_I2C_RST_ON_OFF
    }

    enum StatusFlag {
        RF_FIELD_PRESENT, EEPROM_WR_BUSY, EEPROM_WR_ERR, SRAM_RF_READY, SRAM_I2C_READY, RF_LOCKED, I2C_LOCKED, NDEF_DATA_READ
    }

    public enum SessionState {
        NOT_PASS_THROUGH, NFC_CAN_WRITE, NFC_CAN_READ, I2C_CAN_READ, I2C_CAN_WRITE, NOT_DEFINED
    }
}
