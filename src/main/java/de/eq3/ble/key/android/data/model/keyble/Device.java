/*
 * Holds the state of one lock. The fields without @JsonIgnore (id, label, pair key, user number,
 * encryption flags, model version, autoConnect, paired) are the ones left for Jackson to store.
 * The @JsonIgnore fields are runtime values set from outside through setters. The connection
 * setters cascade: dropping the physical connection also drops the logical one, and that in turn
 * clears the cached parameters. migrate upgrades stored data from model version 0 to 1 by
 * encrypting the pair key. Firmware update progress is zeroed whenever the update state leaves the
 * two in-progress states.
 */
package de.eq3.ble.key.android.data.model.keyble;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import app.core.KeyStoreCipher;

public class Device {

    /**
     * These constants are the candidate values for encMethod, which starts at ENC_MODEL_NONE.
     */
    @JsonIgnore
    public static final byte ENC_MODEL_NONE = 0x00;
    @JsonIgnore
    public static final byte ENC_MODEL_PRE_M = 0x01;
    @JsonIgnore
    public static final byte ENC_MODEL_SINCE_M = 0x02;

    @JsonIgnore
    private UserRightType ownUserType;
    @JsonIgnore
    private boolean controllable;
    @JsonIgnore
    private LockStatus lockStatus;
    @JsonIgnore
    private boolean lowBat;
    @JsonIgnore
    private boolean unlockReady;
    @JsonIgnore
    private boolean systemTimeInvalid;
    @JsonIgnore
    private boolean autoRelockActive;
    @JsonIgnore
    private boolean autoRelockByProgActive;

    @JsonIgnore
    private boolean firstUser;

    @JsonIgnore
    private boolean pairingEnabled;

    @JsonIgnore
    private boolean pairingRequested;

    @JsonIgnore
    private boolean connected;

    @JsonIgnore
    private boolean physicalConnected;

    /**
     * Not cleared by resetCachedParameter, so it survives a disconnect.
     */
    @JsonIgnore
    private Map<DayOfWeek, UserProgDay> singleUserWeekProfile;

    @JsonIgnore
    private int bleChipMajorVersion;
    @JsonIgnore
    private int bleChipMinorVersion;
    @JsonIgnore
    private int bootloaderMajorVersion;
    @JsonIgnore
    private int bootloaderMinorVersion;
    @JsonIgnore
    private int applicationMajorVersion;
    @JsonIgnore
    private int applicationMinorVersion;

    private boolean encIdSupport;

    private int userNumber = 0xff;
    private String id;
    private String label;
    private boolean paired;
    /**
     * Holds the plain key while modelVersion is 0. Once migrate succeeds it holds the output of
     * KeyStoreCipher.encrypt.
     */
    private byte[] pairKey;
    private boolean autoConnect = false;
    /**
     * 0 marks data that has not been migrated yet. migrate moves it to 1, and only then.
     */
    private int modelVersion = 0;
    private int encMethod = ENC_MODEL_NONE;

    @JsonIgnore
    private ErrorCode errorCode = ErrorCode.NO_ERROR;

    @JsonIgnore
    private MountOptions mountOptions = null;

    /**
     * Keyed by user number through putUserInfo, so a later UserInfo with the same number replaces
     * the earlier one.
     */
    @JsonIgnore
    private android.util.SparseArray<UserInfo> userInfos = new android.util.SparseArray<>();

    @JsonIgnore
    private FirmwareUpdateState firmwareUpdateState = FirmwareUpdateState.UNKNOWN;
    @JsonIgnore
    private double firmwareUpdateProgress = 0.0;
    @JsonIgnore
    private boolean firmwareUpdateNotified = false;

    @JsonIgnore
    private AutoRelockProg autoRelockProg = null;

    /**
     * Grows with each addLogEntries call. It is cleared, together with the two log flags, only by
     * resetCachedParameter.
     */
    @JsonIgnore
    private List<LogEntry> logEntryList = new java.util.ArrayList<>();
    @JsonIgnore
    private boolean logListComplete = false;
    @JsonIgnore
    private boolean logListAbort = false;

    /**
     * Clears the values read over a connection: lock status, own user type, mount options,
     * auto-relock programme, user infos, log entries and the log flags. It keeps the stored
     * fields, the version numbers, the status flags such as lowBat, errorCode, the firmware fields
     * and singleUserWeekProfile.
     */
    private void resetCachedParameter() {

        this.lockStatus = null;

        this.ownUserType = null;

        this.mountOptions = null;
        this.autoRelockProg = null;
        // Both collections are cleared in place rather than replaced, so references already taken
        // from getUserInfos or getLogEntryList see them empty.
        this.userInfos.clear();
        this.logEntryList.clear();

        this.logListComplete = false;
        this.logListAbort = false;
    }

    public void addLogEntries(List<LogEntry> logEntryList) {
        // Appends in the order given and does not remove entries that are already in the list.
        this.logEntryList.addAll(logEntryList);
    }

    public int getApplicationMajorVersion() {
        return this.applicationMajorVersion;
    }

    public int getApplicationMinorVersion() {
        return this.applicationMinorVersion;
    }

    @android.annotation.SuppressLint("DefaultLocale")
    public String getApplicationVersion() {
        // Formats major.minor, so 1 and 5 give "1.5". The format uses the default locale, and the
        // annotation silences the lint warning about that.
        return String.format("%d.%d", this.applicationMajorVersion, this.applicationMinorVersion);
    }

    public AutoRelockProg getAutoRelockProg() {
        return this.autoRelockProg;
    }

    public int getBleChipMajorVersion() {
        return this.bleChipMajorVersion;
    }

    public int getBleChipMinorVersion() {
        return this.bleChipMinorVersion;
    }

    @android.annotation.SuppressLint("DefaultLocale")
    public String getBleChipVersion() {
        return String.format("%d.%d", this.bleChipMajorVersion, this.bleChipMinorVersion);
    }

    public int getBootloaderMajorVersion() {
        return this.bootloaderMajorVersion;
    }

    public int getBootloaderMinorVersion() {
        return this.bootloaderMinorVersion;
    }

    @android.annotation.SuppressLint("DefaultLocale")
    public String getBootloaderVersion() {
        return String.format("%d.%d", this.bootloaderMajorVersion, this.bootloaderMinorVersion);
    }

    public int getEncMethod() {
        return this.encMethod;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public double getFirmwareUpdateProgress() {
        return this.firmwareUpdateProgress;
    }

    public FirmwareUpdateState getFirmwareUpdateState() {
        return this.firmwareUpdateState;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public LockStatus getLockStatus() {
        return this.lockStatus;
    }

    /**
     * Returns the live list, so callers that change it also change this device's log.
     */
    public List<LogEntry> getLogEntryList() {
        return this.logEntryList;
    }

    public int getModelVersion() {
        return this.modelVersion;
    }

    public MountOptions getMountOptions() {
        return this.mountOptions;
    }

    public UserRightType getOwnUserType() {
        return this.ownUserType;
    }

    public byte[] getPairKey() {
        return this.pairKey;
    }

    public Map<DayOfWeek, UserProgDay> getSingleUserWeekProfile() {
        return this.singleUserWeekProfile;
    }

    /**
     * Returns the live SparseArray that putUserInfo and resetCachedParameter act on.
     */
    public android.util.SparseArray<UserInfo> getUserInfos() {
        return this.userInfos;
    }

    public int getUserNumber() {
        return this.userNumber;
    }

    public boolean isAutoConnect() {
        return this.autoConnect;
    }

    public boolean isAutoRelockActive() {
        return this.autoRelockActive;
    }

    public boolean isAutoRelockByProgActive() {
        return this.autoRelockByProgActive;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isControllable() {
        return this.controllable;
    }

    public boolean isEncIdSupport() {
        return this.encIdSupport;
    }

    public boolean isFirmwareUpdateNotified() {
        return this.firmwareUpdateNotified;
    }

    public boolean isFirstUser() {
        return this.firstUser;
    }

    public boolean isLogListAbort() {
        return this.logListAbort;
    }

    public boolean isLogListComplete() {
        return this.logListComplete;
    }

    public boolean isLowBat() {
        return this.lowBat;
    }

    public boolean isPaired() {
        return this.paired;
    }

    public boolean isPairingEnabled() {
        return this.pairingEnabled;
    }

    public boolean isPairingRequested() {
        return pairingRequested;
    }

    public boolean isPhysicalConnected() {
        return physicalConnected;
    }

    public boolean isSystemTimeInvalid() {
        return this.systemTimeInvalid;
    }

    public boolean isUnlockReady() {
        return this.unlockReady;
    }

    /**
     * Perform the changes
     *
     * @return <code>true</code> the {@code Device} was touched/migrated
     */
    public boolean migrate(Context context) {
        // Stays false when modelVersion is already nonzero, so calls after a successful migration
        // change nothing and return false.
        boolean touched = false;

        if (getModelVersion() == 0) {
            KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
            // The version is raised only after encrypt succeeds. If it fails (null), the plain key
            // is kept, the device stays at 0 and the next call tries again.
            byte[] encrypted = keyStoreCipher.encrypt(this, this.pairKey);
            if (encrypted == null) {
                return false;
            }
            // The key is replaced before the version is raised, so a device at version 1 always
            // holds the cipher output.
            this.pairKey = encrypted;

            this.modelVersion = 1;

            touched = true;
        }

        return touched;
    }

    public void putUserInfo(UserInfo userInfo) {
        // The key comes from the UserInfo itself, so the caller does not pass the number
        // separately.
        this.userInfos.put(userInfo.getUserNumber(), userInfo);
    }

    public void setApplicationMajorVersion(int applicationMajorVersion) {
        this.applicationMajorVersion = applicationMajorVersion;
    }

    public void setApplicationMinorVersion(int applicationMinorVersion) {
        this.applicationMinorVersion = applicationMinorVersion;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setAutoRelockActive(boolean autoRelockActive) {
        this.autoRelockActive = autoRelockActive;
    }

    public void setAutoRelockByProgActive(boolean autoRelockByProgActive) {
        this.autoRelockByProgActive = autoRelockByProgActive;
    }

    public void setAutoRelockProg(AutoRelockProg autoRelockProg) {
        this.autoRelockProg = autoRelockProg;
    }

    public void setBleChipMajorVersion(int bleChipMajorVersion) {
        this.bleChipMajorVersion = bleChipMajorVersion;
    }

    public void setBleChipMinorVersion(int bleChipMinorVersion) {
        this.bleChipMinorVersion = bleChipMinorVersion;
    }

    public void setBootloaderMajorVersion(int bootloaderMajorVersion) {
        this.bootloaderMajorVersion = bootloaderMajorVersion;
    }

    public void setBootloaderMinorVersion(int bootloaderMinorVersion) {
        this.bootloaderMinorVersion = bootloaderMinorVersion;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;

        // Only a change to false clears the caches. Setting true keeps whatever values are cached.
        if (!connected) {
            this.resetCachedParameter();
        }
    }

    public void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    public void setEncIdSupport(boolean encIdSupport) {
        this.encIdSupport = encIdSupport;
    }

    public void setEncMethod(int encMethod) {
        this.encMethod = encMethod;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setFirmwareUpdateNotified(boolean firmwareUpdateNotified) {
        this.firmwareUpdateNotified = firmwareUpdateNotified;
    }

    public void setFirmwareUpdateProgress(double firmwareUpdateProgress) {
        this.firmwareUpdateProgress = firmwareUpdateProgress;
    }

    public void setFirmwareUpdateState(FirmwareUpdateState firmwareUpdateState) {
        this.firmwareUpdateState = firmwareUpdateState;

        // Progress is kept only during APPLICATION_UPDATE_IN_PROGRESS or
        // BLE_CHIP_UPDATE_IN_PROGRESS. Any other state, for example UP_TO_DATE, sets it to 0.0. A
        // progress value set just before a switch to such a state is therefore lost.
        if ((firmwareUpdateState != FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS) &&
                (firmwareUpdateState != FirmwareUpdateState.BLE_CHIP_UPDATE_IN_PROGRESS)) {
            this.firmwareUpdateProgress = 0.0;
        }
    }

    public void setFirstUser(boolean firstUser) {
        this.firstUser = firstUser;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLockStatus(LockStatus lockStatus) {
        this.lockStatus = lockStatus;
    }

    public void setLogListAbort(boolean logListAbort) {
        this.logListAbort = logListAbort;
    }

    public void setLogListComplete(boolean logListComplete) {
        this.logListComplete = logListComplete;
    }

    public void setLowBat(boolean lowBat) {
        this.lowBat = lowBat;
    }

    public void setModelVersion(int modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setMountOptions(MountOptions mountOptions) {
        this.mountOptions = mountOptions;
    }

    public void setOwnUserType(UserRightType ownUserType) {
        this.ownUserType = ownUserType;
    }

    public void setPairKey(byte[] pairKey) {
        this.pairKey = pairKey;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setPairingEnabled(boolean pairingEnabled) {
        this.pairingEnabled = pairingEnabled;
    }

    public void setPairingRequested(boolean pairingRequested) {
        this.pairingRequested = pairingRequested;
    }

    public void setPhysicalConnected(boolean physicalConnected) {
        this.physicalConnected = physicalConnected;

        // Losing the physical link also calls setConnected(false), which clears the cached
        // parameters. Setting true leaves connected unchanged, so the logical connection must be
        // set separately.
        if (!physicalConnected) {
            this.setConnected(physicalConnected);
        }
    }

    public void setSingleUserWeekProfile(Map<DayOfWeek, UserProgDay> singleUserWeekProfile) {
        this.singleUserWeekProfile = singleUserWeekProfile;
    }

    public void setSystemTimeInvalid(boolean systemTimeInvalid) {
        this.systemTimeInvalid = systemTimeInvalid;
    }

    public void setUnlockReady(boolean unlockReady) {
        this.unlockReady = unlockReady;
    }

    public void setUserNumber(int userNumber) {
        this.userNumber = userNumber;
    }

    @Override
    public String toString() {
        // Prints paired as whether pairKey is non-null rather than the paired field, and never
        // prints the key bytes.
        return "Device{" +
                "id='" + this.id + '\'' +
                ", label='" + this.label + '\'' +
                ", userNumber=" + this.userNumber +
                ", autoConnect=" + this.autoConnect +
                ", connected=" + this.connected +
                ", paired=" + (this.pairKey != null) +
                ", errorCode=" + this.errorCode +
                ", firmwareUpdateState=" + this.firmwareUpdateState +
                '}';
    }
}
