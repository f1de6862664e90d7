/*
 * Lists the status codes a device reports, each tied to a message id from SelfTestMessages. The
 * constructor packs a response id, a function id and an error id into a single integer code.
 * fromCode scans the constants for an equal code, so that a raw value from a device record, such
 * as the upload status in UploadStats, becomes a constant whose message id can be looked up. A
 * value that matches no constant resolves to SWAN2_STATUSCODE_UNDEFINED.
 */
package app.device;

import app.messages.SelfTestMessages;

public enum StatusCode {
  /**
   * With response id 0 and function id 0 the packed code equals the error id, so SUCCESS is 0,
   * FAILURE is 1 and BATTERY_LOW is 12.
   */
  SWAN2_STATUSCODE_SUCCESS(SelfTestMessages.statusSuccess, 0, 0, 0),
  SWAN2_STATUSCODE_FAILURE(SelfTestMessages.statusFailure, 0, 0,
    1),
  SWAN2_STATUSCODE_INVALID_PARAMETER(SelfTestMessages.statusInvalidParameter, 0, 0,
    2),
  SWAN2_STATUSCODE_PARAM_OUT_OF_RANGE(SelfTestMessages.statusParamOutOfRange, 0, 0,
    3),
  SWAN2_STATUSCODE_NO_RESPONSE_FROM_DEVICE(SelfTestMessages.statusNoResponseFromDevice, 0, 0,
    4),
  SWAN2_STATUSCODE_OUT_OF_MEMORY(SelfTestMessages.statusOutOfMemory, 0, 0,
    5),
  SWAN2_STATUSCODE_TIMEOUT(SelfTestMessages.statusTimeout, 0, 0,
    6),
  SWAN2_STATUSCODE_DEV_BUSY(SelfTestMessages.statusDevBusy, 0, 0,
    7),
  SWAN2_STATUSCODE_END_OF_LIST(SelfTestMessages.statusEndOfList, 0, 0,
    8),
  SWAN2_STATUSCODE_BUFFER_TOO_SMALL(SelfTestMessages.statusBufferTooSmall, 0, 0,
    9),
  SWAN2_STATUSCODE_NULL_POINTER(SelfTestMessages.statusNullPointer, 0, 0,
    10),
  SWAN2_STATUSCODE_RESOURCE_LOCKED(SelfTestMessages.statusResourceLocked, 0, 0,
    11),
  SWAN2_STATUSCODE_BATTERY_LOW(SelfTestMessages.statusBatteryLow, 0, 0,
    12),

  /**
   * This group uses function id 2; with response id 2 the code is 16384 + 512 + error id, so
   * CM_NOT_BOOTING packs to 16897.
   */
  SWAN2_STATUSCODE_CM_NOT_BOOTING(SelfTestMessages.statusCmNotBooting, 2, 2,
    1),
  SWAN2_STATUSCODE_CM_INVALID_RESPONSE(SelfTestMessages.statusCmInvalidResponse, 2, 2,
    3),
  /**
   * CM_NO_IP and CM_NO_SIM keep response id 0, so they pack to 512 + 4 = 516 and 517, away from
   * the 16896-based codes around them.
   */
  SWAN2_STATUSCODE_CM_NO_IP(SelfTestMessages.statusCmNoIp, 0, 2,
    4),
  SWAN2_STATUSCODE_CM_NO_SIM(SelfTestMessages.statusCmNoSim, 0, 2,
    5),
  SWAN2_STATUSCODE_CM_SYNC_NTP_FAILED(SelfTestMessages.statusCmSyncNtpFailed, 2, 2,
    6),
  SWAN2_STATUSCODE_CM_GET_TIME_AND_DATE(SelfTestMessages.statusCmGetTimeAndDate, 2, 2,
    7),
  SWAN2_STATUSCODE_CM_FAILED_TO_OPEN_UDP_SOCKET(SelfTestMessages.statusCmFailedToOpenUdpSocket, 2, 2,
    8),
  SWAN2_STATUSCODE_CM_FAILED_TO_CLODE_UDP_SOCKET(SelfTestMessages.statusCmFailedToCloseUdpSocket, 2, 2,
    9),
  SWAN2_STATUSCODE_CM_FAILED_TO_SEND_DATA(SelfTestMessages.statusCmFailedToSendData, 2, 2,
    10),
  SWAN2_STATUSCODE_CM_FAILED_TO_READ_DATA(SelfTestMessages.statusCmFailedToReadData, 2, 2,
    11),
  SWAN2_STATUSCODE_CM_FAILED_TO_POWER_OFF(SelfTestMessages.statusCmFailedToPowerOff, 2, 2,
    12),
  SWAN2_STATUSCODE_CM_FAILED_TO_ATTACH(SelfTestMessages.statusCmFailedToAttach, 2, 2,
    13),
  SWAN2_STATUSCODE_CM_FAILED_TO_SEND_STRING(SelfTestMessages.statusCmFailedToSendString, 2, 2,
    14),
  SWAN2_STATUSCODE_CM_FAILED_GETTING_CONSTATS(SelfTestMessages.statusCmFailedGettingConstats, 2, 2,
    15),
  SWAN2_STATUSCODE_CM_FAILED_RAI(SelfTestMessages.statusCmFailedRai, 2, 2,
    16),
  SWAN2_STATUSCODE_CM_FAILED_ESQ(SelfTestMessages.statusCmFailedEsq, 2, 2,
    17),
  SWAN2_STATUSCODE_CM_FAILED_REVISION(SelfTestMessages.statusCmFailedRevision, 2, 2,
    18),
  SWAN2_STATUSCODE_CM_FAILED_IMSI(SelfTestMessages.statusCmFailedImsi, 2, 2,
    19),
  SWAN2_STATUSCODE_CM_FAILED_OPERATOR(SelfTestMessages.statusCmFailedOperator, 2, 2,
    20),
  SWAN2_STATUSCODE_CM_FAILED_EXT_INFO(SelfTestMessages.statusCmFailedExtInfo, 2, 2,
    21),
  SWAN2_STATUSCODE_CM_SUPP_VOLT_FAILED(SelfTestMessages.statusCmSuppVoltFailed, 2, 2,
    22),
  SWAN2_STATUSCODE_CM_TURNED_OFF_UNEXPECTED(SelfTestMessages.statusCmTurnedOffUnexpected, 2, 2,
    23),
  SWAN2_STATUSCODE_CM_NOT_ATTACHED(SelfTestMessages.statusCmNotAttached, 2, 2,
    24),
  SWAN2_STATUSCODE_CM_TIMEOUT_REACHED(SelfTestMessages.statusCmTimeoutReached, 2, 2,
    25),
  SWAN2_STATUSCODE_CM_NO_RESPONSE(SelfTestMessages.statusCmNoResponse, 2, 2,
    26),
  SWAN2_STATUSCODE_CM_ABORT_BY_USER(SelfTestMessages.statusCmAbortByUser, 2, 2,
    27),
  SWAN2_STATUSCODE_CM_REG_DENIED(SelfTestMessages.statusCmRegDenied, 2, 2,
    28),
  SWAN2_STATUSCODE_CM_UNDEFINED_STATE(SelfTestMessages.statusCmUndefinedState, 2, 2,
    29),
  SWAN2_STATUSCODE_CM_UPDATE_IMEI_FAILED(SelfTestMessages.statusCmUpdateImeiFailed, 2, 2,
    30),
  SWAN2_STATUSCODE_CM_MAX_RETRIES_RECHED(SelfTestMessages.statusCmMaxRetriesReached, 2, 2,
    31),
  SWAN2_STATUSCODE_CM_HTTP_CREATE_TIMEOUT(SelfTestMessages.statusCmHttpCreateTimeout, 2, 2,
    32),
  SWAN2_STATUSCODE_CM_HTTP_INST_NOT_CREATED(SelfTestMessages.statusCmHttpInstNotCreated, 2, 2,
    33),
  SWAN2_STATUSCODE_CM_HTTP_CONNECT_FAILED(SelfTestMessages.statusCmHttpConnectFailed, 2, 2,
    34),
  SWAN2_STATUSCODE_CM_HTTP_DISCONNECT_FAILED(SelfTestMessages.statusCmHttpDisconnectFailed, 2, 2,
    35),
  SWAN2_STATUSCODE_CM_HTTP_DESTROY_FAILED(SelfTestMessages.statusCmHttpDestroyFailed, 2, 2,
    36),
  SWAN2_STATUSCODE_CM_HTTP_NOT_CONNECTED(SelfTestMessages.statusCmHttpNotConnected, 2, 2,
    37),
  SWAN2_STATUSCODE_CM_HTTP_RECV_TIMEOUT(SelfTestMessages.statusCmHttpRecvTimeout, 2, 2,
    38),
  SWAN2_STATUSCODE_CM_HTTP_RECV_INVALID_LENGTH(SelfTestMessages.statusCmHttpRecvInvalidLength, 2, 2,
    39),
  SWAN2_STATUSCODE_CM_HTTP_INVALID_SEND_ORDER(SelfTestMessages.statusCmHttpInvalidSendOrder, 2, 2,
    40),
  SWAN2_STATUSCODE_CM_HTTP_CONNECTION_LOST(SelfTestMessages.statusCmHttpConnectionLost, 2, 2,
    41),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_TIMEOUT(SelfTestMessages.statusCmHttpResponseTimeout, 2, 2,
    42),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_INFO(SelfTestMessages.statusCmHttpResponseInfo, 2, 2,
    43),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_REDIRECTION(SelfTestMessages.statusCmHttpResponseRedirection, 2, 2,
    44),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_CLIENTERROR(SelfTestMessages.statusCmHttpResponseClientError, 2, 2,
    45),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_SERVERERROR(SelfTestMessages.statusCmHttpResponseServerError, 2, 2,
    46),
  SWAN2_STATUSCODE_CM_HTTP_RESPONSE_INVALID(SelfTestMessages.statusCmHttpResponseInvalid, 2, 2,
    47),
  SWAN2_STATUSCODE_CM_HTTP_AT_CMD_ERROR(SelfTestMessages.statusCmHttpAtCmdError, 2, 2,
    48),
  SWAN2_STATUSCODE_CM_HTTP_DATACONVERT_ERROR(SelfTestMessages.statusCmHttpDataConvertError, 2, 2,
    49),
  SWAN2_STATUSCODE_CM_HTTP_RECV_INVALID_SOURCE(SelfTestMessages.statusCmHttpRecvInvalidSource, 2, 2,
    50),
  SWAN2_STATUSCODE_CM_HTTP_RECV_DATA_MISSING(SelfTestMessages.statusCmHttpRecvDataMissing, 2, 2,
    51),

  /**
   * Function id 13. UL_NO_UPLOAD has response id 0 and error id 0, which gives 13 × 256 = 3328;
   * the other entries add 16384, so UL_NO_ACK_RECEIVED is 19713.
   */
  SWAN2_STATUSCODE_UL_NO_UPLOAD(SelfTestMessages.statusUlNoUpload, 0, 13,
    0),
  SWAN2_STATUSCODE_UL_NO_ACK_RECEIVED(SelfTestMessages.statusUlNoAckReceived, 2, 13,
    1),
  SWAN2_STATUSCODE_UL_UNSUPPORTED_PROTOCOL(SelfTestMessages.statusUlUnsupportedProtocol, 2, 13,
    2),
  SWAN2_STATUSCODE_UL_UNSUPPORTED_DATAFORMAT(SelfTestMessages.statusUlUnsupportedDataFormat, 2, 13,
    3),
  SWAN2_STATUSCODE_UL_INVALID_SERVER_URI(SelfTestMessages.statusUlInvalidServerUri, 2, 13,
    4),
  SWAN2_STATUSCODE_UL_CSV_STRING_ERROR(SelfTestMessages.statusUlCsvStringError, 2, 13,
    5),

  /**
   * These continue function id 2 with error ids 54 and 80 to 91; for example CM_LWM2M_AT_CMD_ERROR
   * packs to 16896 + 80 = 16976.
   */
  SWAN2_STATUSCODE_CM_HTTP_CREATE_FAILED(SelfTestMessages.statusCmHttpCreateFailed, 2, 2,
    54),
  SWAN2_STATUSCODE_CM_LWM2M_AT_CMD_ERROR(SelfTestMessages.statusCmLwm2mAtCmdError, 2, 2,
    80),
  SWAN2_STATUSCODE_CM_LWM2M_NOT_CONFIGURED(SelfTestMessages.statusCmLwm2mNotConfigured, 2, 2,
    81),
  SWAN2_STATUSCODE_CM_LWM2M_REGISTRATION_FAILED(SelfTestMessages.statusCmLwm2mRegistrationFailed, 2, 2,
    82),
  SWAN2_STATUSCODE_CM_LWM2M_REGISTRATION_TIMEOUT(SelfTestMessages.statusCmLwm2mRegistrationTimeout, 2, 2,
    83),
  SWAN2_STATUSCODE_CM_LWM2M_NOT_REGISTERED(SelfTestMessages.statusCmLwm2mNotRegistered, 2, 2,
    84),
  SWAN2_STATUSCODE_CM_LWM2M_RESPONSE_OUT_OF_ORDER(SelfTestMessages.statusCmLwm2mResponseOutOfOrder, 2, 2,
    85),
  SWAN2_STATUSCODE_CM_LWM2M_UNHANDLED_RESPONSE_TYPE(SelfTestMessages.statusCmLwm2mUnhandledResponseType, 2, 2,
    86),
  SWAN2_STATUSCODE_CM_LWM2M_INVALID_OBJECT(SelfTestMessages.statusCmLwm2mInvalidObject, 2, 2,
    87),
  SWAN2_STATUSCODE_CM_LWM2M_URC_PARSE_ERROR(SelfTestMessages.statusCmLwm2mUrcParseError, 2, 2,
    88),
  SWAN2_STATUSCODE_CM_LWM2M_RESPONSE_TIMEOUT(SelfTestMessages.statusCmLwm2mResponseTimeout, 2, 2,
    89),
  SWAN2_STATUSCODE_CM_LWM2M_RESPONSE_FAILED(SelfTestMessages.statusCmLwm2mResponseFailed, 2, 2,
    90),
  SWAN2_STATUSCODE_CM_LWM2M_NOTIFY_TIMEOUT(SelfTestMessages.statusCmLwm2mNotifyTimeout, 2, 2,
    91),
  /**
   * Function id 19 has this single entry, packed to 16384 + 4864 + 1 = 21249.
   */
  SWAN2_STATUS_CODE_CREDENTIALS_KEY_NOT_FOUND(SelfTestMessages.statusCredentialsKeyNotFound, 2, 19,
    1),
  /**
   * Function id 22 uses error ids in separate runs: 1 to 6, 16 to 18, 20, 32 and 33. The largest,
   * OBSERVERTASK_START_FAILED, packs to 16384 + 5632 + 33 = 22049.
   */
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_ALREADY_INITIALIZED(SelfTestMessages.statusLwm2mReqQueueAlreadyInitialized,
    2, 22, 1),
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_OUT_OF_MEMORY(SelfTestMessages.statusLwm2mReqQueueOutOfMemory,
    2, 22, 2),
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_NOT_INITIALIZED(SelfTestMessages.statusLwm2mReqQueueNotInitialized,
    2, 22, 3),
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_INVALID_PARAMETER(SelfTestMessages.statusLwm2mReqQueueInvalidParameter,
    2, 22, 4),
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_FULL(SelfTestMessages.statusLwm2mReqQueueFull, 2, 22,
    5),
  SWAN2_STATUSCODE_LWM2M_REQ_QUEUE_EMPTY(SelfTestMessages.statusLwm2mReqQueueEmpty, 2, 22,
    6),
  SWAN2_STATUSCODE_LWM2M_OBJECTLIST_ID_EXISTS(SelfTestMessages.statusLwm2mObjectListIdExists,
    2, 22, 16),
  SWAN2_STATUSCODE_LWM2M_OBJECTLIST_FULL(SelfTestMessages.statusLwm2mObjectListFull, 2, 22,
    17),
  SWAN2_STATUSCODE_LWM2M_OBJECTLIST_OBJECT_INIT_FAILED(SelfTestMessages.statusLwm2mObjectListObjectInitFailed,
    2, 22, 18),
  SWAN2_STATUSCODE_LWM2M_INVALID_PSK_FORMAT(SelfTestMessages.statusLwm2mInvalidPskFormat, 2, 22,
    20),
  SWAN2_STATUSCODE_LWM2M_OBSERVERTASK_OUT_OF_MEMORY(SelfTestMessages.statusLwm2mObserverTaskOutOfMemory,
    2, 22, 32),
  SWAN2_STATUSCODE_LWM2M_OBSERVERTASK_START_FAILED(SelfTestMessages.statusLwm2mObserverTaskStartFailed,
    2, 22, 33),
  /**
   * Back in function id 13 with error ids 20, 30 and 31; for example UL_TIME_ADJUSTMENT_FAILED
   * packs to 19712 + 20 = 19732.
   */
  SWAN2_STATUSCODE_UL_TIME_ADJUSTMENT_FAILED(SelfTestMessages.statusUlTimeAdjustmentFailed, 2, 13,
    20),
  SWAN2_STATUSCODE_UL_LWM2M_DATA_NOTIFY_FAILED(SelfTestMessages.statusUlLwm2mDataNotifyFailed, 2, 13,
    30),
  SWAN2_STATUSCODE_UL_LWM2M_DATA_READ_MISSING(SelfTestMessages.statusUlLwm2mDataReadMissing, 2, 13,
    31),
  /**
   * Function id 12 with error ids 1, 2, 4 and 7; DATALOG_INIT_FAILED packs to 16384 + 3072 + 1 =
   * 19457.
   */
  SWAN2_STATUSCODE_DATALOG_INIT_FAILED(SelfTestMessages.statusDatalogInitFailed, 2, 12,
    1),
  SWAN2_STATUSCODE_DATALOG_ERASE_ERROR(SelfTestMessages.statusDatalogEraseError, 2, 12,
    2),
  SWAN2_STATUSCODE_DATALOG_RESTORE_RUN_ERROR(SelfTestMessages.statusDatalogRestoreRunError, 2, 12,
    4),
  SWAN2_STATUSCODE_DATALOG_GET_RUN_INFO_ERROR(SelfTestMessages.statusDatalogGetRunInfoError, 2, 12,
    7),
  /**
   * With response and function ids 0 the code is 0xFFFF, 65535. Every packed code in this enum
   * fits in 16 bits, the width of the ul_status field in UploadStats.
   */
  SWAN2_STATUSCODE_UNDEFINED(SelfTestMessages.statusUndefined, 0, 0,
    0xFFFF);

  /**
   * Id from SelfTestMessages that belongs to this status.
   */
  final int messageId;
  /**
   * The packed value fromCode compares against raw device codes; the first constant in declaration
   * order with an equal value wins.
   */
  final int code;

  /**
   * The shifts multiply responseId by 8192 and functionId by 256. Because the parts are added, not
   * masked, they stay separate only while errorId is below 256 and functionId below 32.
   */
  StatusCode(int messageId, int responseId, int functionId, int errorId) {
    this.messageId = messageId;
    // response id in bits 13+, function id in bits 8-12, error id in the low byte
    code = (responseId << 13) + (functionId << 8) + errorId;
  }

  /**
   * Searches values() linearly in declaration order on every call and returns the first constant
   * whose code equals statusCode.
   */
  public static StatusCode fromCode(int statusCode) {
    for (StatusCode status : StatusCode.values()) {
      if (status.code == statusCode) {
        return status;
      }
    }
    // unknown codes are reported as UNDEFINED
    return SWAN2_STATUSCODE_UNDEFINED;
  }
}
