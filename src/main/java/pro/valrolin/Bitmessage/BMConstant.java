package pro.valrolin.Bitmessage;

/**
 * Общие константы протокола и статусы сообщений
 */
public interface BMConstant {

    int STREAM = 1;
    int ADDRESS_VERSION = 4;
    int NONCE_TRIALS = 1000;
    int EXTRA_BYTES = 1000;

    int STATUS_RECEIVED = 1000;
    int STATUS_SENT = 1103;
    int STATUS_DELIVERED = 1104;
    int STATUS_TO_SEND = 1105;
    int STATUS_DRAFT = 1200;
}
