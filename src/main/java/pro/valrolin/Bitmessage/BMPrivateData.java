/*
 * Keeps the user's own addresses with private keys, messages, stored public keys, pending acks,
 * subscriptions and address book in one static protobuf message, and mirrors that message to a
 * file. init must run first: it loads the file and sets its path. Every change builds an altered
 * copy with toBuilder and passes it to write, which swaps the shared message and rewrites the
 * whole file. All public methods lock on the class, so a reader always sees one complete snapshot.
 * An index taken from a count getter stays valid only until the next change.
 */
package pro.valrolin.Bitmessage;

import com.google.protobuf.ByteString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.valrolin.Bitmessage.ProtobufPrivateData.PrivateData;

/**
 * Данные пользователя: адреса, сообщения, ключи, книга адресов, подписки (файл PrivateData.raw)
 */
public class BMPrivateData {

    /**
     * Immutable snapshot of all data that is replaced as a whole on each change and never edited
     * in place. It starts empty, so the getters work before init.
     */
    private static PrivateData data = PrivateData.getDefaultInstance();
    /**
     * Stays null until init runs, and while it is null write keeps changes in memory only.
     */
    private static String fileName = null;

    /**
     * Прочитать данные из файла в папке BMConfig
     */
    public static synchronized void init() {
        fileName = BMConfig.getFile("PrivateData.raw");
        try (FileInputStream in = new FileInputStream(fileName)) {
            // A missing file, a read error or bytes that fail to parse all land in the catch,
            // because InvalidProtocolBufferException is an IOException. Each case starts from
            // empty data, and the file is first created by the next write.
            data = PrivateData.parseFrom(in);
        } catch (IOException ex) {
            BMLog.LogE("BMPrivateData", "create new file " + fileName);
            data = PrivateData.getDefaultInstance();
        }
    }

    /**
     * Not synchronized itself: every caller already holds the class lock, so building, swapping
     * and saving happen as one step. The whole file is rewritten each time. If writing fails, the
     * error is only logged and the new data stays in memory, so memory runs ahead of the file
     * until a later write succeeds.
     */
    private static void write(PrivateData.Builder b) {
        data = b.build();
        if (fileName != null) {
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                data.writeTo(out);
            } catch (IOException ex) {
                BMLog.LogE("BMPrivateData", "write " + ex.getMessage());
            }
        }
    }

    public static synchronized int getCountBMAddress() {
        return data.getAddressCount();
    }

    /**
     * i must lie between 0 and getCountBMAddress() - 1. The stored key bytes are copied into new
     * arrays by toByteArray.
     */
    public static synchronized BMAddress getBMAddress(int i) {
        ProtobufPrivateData.Address a = data.getAddress(i);
        return new BMAddress(a.getAddress(), a.getPrivateSigningKey().toByteArray(), a.getPrivateCipherKey().toByteArray());
    }

    /**
     * Linear search that returns the first entry whose address text matches exactly, or null when
     * none does. The nested call re-enters the class lock, which Java monitors allow.
     */
    public static synchronized BMAddress getBMAddress(String address) {
        for (int i = 0; i < data.getAddressCount(); i++) {
            if (data.getAddress(i).getAddress().equals(address)) {
                return getBMAddress(i);
            }
        }
        return null;
    }

    /**
     * Добавить свой адрес и обновить обработку объектов
     */
    public static void addBMAddress(BMAddress address) {
        // The lock covers only the duplicate check and the write, so an address already stored is
        // skipped. BMProcessObject.update runs after the lock is released, and it runs even when
        // nothing was added.
        synchronized (BMPrivateData.class) {
            if (getBMAddress(address.getAddress()) == null) {
                write(data.toBuilder().addAddress(ProtobufPrivateData.Address.newBuilder().setAddress(address.getAddress())
                        .setPrivateSigningKey(ByteString.copyFrom(address.getPrivateSigningKey()))
                        .setPrivateCipherKey(ByteString.copyFrom(address.getPrivateCipherKey()))));
            }
        }
        BMProcessObject.update();
    }

    public static synchronized String[] getSubscribed() {
        return data.getSubscribedList().toArray(new String[0]);
    }

    public static synchronized void addSubscribed(String address) {
        // An address that fails BMAddressUtils.checkBMAddress or is already subscribed is ignored,
        // and the caller gets no signal.
        if (new BMAddressUtils().checkBMAddress(address) && !data.getSubscribedList().contains(address)) {
            write(data.toBuilder().addSubscribed(address));
        }
    }

    /**
     * Сохранить новое сообщение
     *
     * @return номер сообщения
     */
    public static synchronized long addMessage(BMMessage msg, int status) {
        // Ids come from a stored counter, not from the list size, so ids freed by deleteMessages
        // are never handed out again. From an empty file lastId is 0, so the first message gets 1;
        // with lastId 7 the next one gets 8. The msg passed in is changed in place.
        long id = data.getLastId() + 1;
        msg.setId(id);
        msg.setStatus(status);
        write(data.toBuilder().setLastId(id).addMessage(toProto(msg)));
        return id;
    }

    /**
     * Null text and null addresses are stored as empty strings because generated protobuf setters
     * reject null. Read back through fromProto, they come out as empty strings, not null.
     */
    private static ProtobufPrivateData.Message toProto(BMMessage msg) {
        ProtobufPrivateData.Message.Builder m = ProtobufPrivateData.Message.newBuilder().setId(msg.getId())
                .setStatus(msg.getStatus()).setTime(msg.time).setText(nz(msg.getText()))
                .setAddressFrom(nz(msg.getAddressFrom())).setAddressTo(nz(msg.getAddressTo()));
        // A null ack is left unset. fromProto treats an unset ack and an empty ack the same way
        // and leaves the message's ack untouched.
        if (msg.getAck() != null) {
            m.setAck(ByteString.copyFrom(msg.getAck()));
        }
        return m.build();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static BMMessage fromProto(ProtobufPrivateData.Message m) {
        BMMessage msg = new BMMessage(m.getAddressFrom(), m.getAddressTo(), m.getText());
        msg.setId(m.getId());
        msg.setStatus(m.getStatus());
        msg.time = m.getTime();
        if (!m.getAck().isEmpty()) {
            msg.setAck(m.getAck().toByteArray());
        }
        return msg;
    }

    public static synchronized BMMessage getMessage(long id) {
        for (ProtobufPrivateData.Message m : data.getMessageList()) {
            if (m.getId() == id) {
                return fromProto(m);
            }
        }
        return null;
    }

    /**
     * @return все сообщения, новые первыми
     */
    public static synchronized BMMessage[] getMessages() {
        // addMessage appends messages and updateMessage replaces them in place, so the list stays
        // in order of creation and walking it backwards puts the newest first. Stored ids 1, 2, 3
        // come out as 3, 2, 1.
        BMMessage[] ret = new BMMessage[data.getMessageCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = fromProto(data.getMessage(ret.length - 1 - i));
        }
        return ret;
    }

    /**
     * Replaces every stored entry with the same id and keeps its position. Each match costs its
     * own file write, and an unknown id changes nothing.
     */
    public static synchronized void updateMessage(BMMessage msg) {
        for (int i = 0; i < data.getMessageCount(); i++) {
            if (data.getMessage(i).getId() == msg.getId()) {
                write(data.toBuilder().setMessage(i, toProto(msg)));
            }
        }
    }

    public static synchronized void deleteMessages(long[] ids) {
        // Works on a mutable copy because the snapshot's message list cannot be changed. Each id
        // is removed by walking backwards, so removing index i does not shift the entries still to
        // be checked. The file is rewritten once even when no id matched.
        List<ProtobufPrivateData.Message> list = new ArrayList<>(data.getMessageList());
        for (long id : ids) {
            for (int i = list.size() - 1; 0 <= i; i--) {
                if (list.get(i).getId() == id) {
                    list.remove(i);
                }
            }
        }
        write(data.toBuilder().clearMessage().addAllMessage(list));
    }

    /**
     * Запомнить открытый ключ шифрования адреса
     */
    public static synchronized void addPubKey(String address, byte[] key, int pow1, int pow2) {
        // A null key is ignored. Every earlier entry for the address is removed before the new one
        // is appended, so each address keeps at most one key, the newest, at the end of the list.
        // Indexes seen through getPubkeyAddress shift after this call.
        if (key != null) {
            PrivateData.Builder b = data.toBuilder();
            for (int i = b.getPubKeyCount() - 1; 0 <= i; i--) {
                if (b.getPubKey(i).getAddress().equals(address)) {
                    b.removePubKey(i);
                }
            }
            write(b.addPubKey(ProtobufPrivateData.PubKey.newBuilder().setAddress(address)
                    .setKey(ByteString.copyFrom(key)).setPow1(pow1).setPow2(pow2)));
        }
    }

    public static synchronized int getCountPubKey() {
        return data.getPubKeyCount();
    }

    public static synchronized String getPubkeyAddress(int i) {
        return data.getPubKey(i).getAddress();
    }

    public static synchronized byte[] getPubKey(String address) {
        for (ProtobufPrivateData.PubKey k : data.getPubKeyList()) {
            if (k.getAddress().equals(address)) {
                return k.getKey().toByteArray();
            }
        }
        return null;
    }

    /**
     * Ждать подтверждения ack для сообщения
     */
    public static synchronized void addWaitAck(byte[] ack, long messageId) {
        // A null ack is ignored, and the same ack may be added more than once.
        if (ack != null) {
            write(data.toBuilder().addWaitAck(ProtobufPrivateData.WaitAck.newBuilder()
                    .setAck(ByteString.copyFrom(ack)).setMessageId(messageId)));
        }
    }

    public static synchronized int getWaitAckCount() {
        return data.getWaitAckCount();
    }

    public static synchronized byte[] getWaitACK(int i) {
        return data.getWaitAck(i).getAck().toByteArray();
    }

    public static synchronized long getWaitAckMessageID(int i) {
        return data.getWaitAck(i).getMessageId();
    }

    /**
     * Entries after i move down by one, so a caller deleting while iterating must count downwards
     * or check index i again.
     */
    public static synchronized void deleteWaitAck(int i) {
        write(data.toBuilder().removeWaitAck(i));
    }

    /**
     * Добавить адрес в книгу или сменить его имя
     */
    public static synchronized void addOrChangeAddressbok(String address, String label) {
        // Changes the label of the first entry with this address and keeps its position; otherwise
        // it appends a new entry. Labels are not checked for uniqueness, so two addresses may
        // share one label.
        PrivateData.Builder b = data.toBuilder();
        ProtobufPrivateData.BookEntry entry = ProtobufPrivateData.BookEntry.newBuilder().setAddress(address).setLabel(label).build();
        for (int i = 0; i < b.getBookCount(); i++) {
            if (b.getBook(i).getAddress().equals(address)) {
                write(b.setBook(i, entry));
                return;
            }
        }
        write(b.addBook(entry));
    }

    public static synchronized String[] getNames() {
        String[] ret = new String[data.getBookCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = data.getBook(i).getLabel();
        }
        return ret;
    }

    /**
     * @return адрес по имени, иначе сам текст
     */
    public static synchronized String getAddress(String nameOrAddress) {
        // The first entry with this label wins. Text that matches no label is returned unchanged,
        // so a raw address passes straight through.
        for (ProtobufPrivateData.BookEntry e : data.getBookList()) {
            if (e.getLabel().equals(nameOrAddress)) {
                return e.getAddress();
            }
        }
        return nameOrAddress;
    }

    /**
     * @return имя адреса, иначе сам адрес
     */
    public static synchronized String getName(String address) {
        // Returning the address itself when it has no entry lets callers detect a missing label by
        // comparing the result with the address, as exportKeys does.
        for (ProtobufPrivateData.BookEntry e : data.getBookList()) {
            if (e.getAddress().equals(address)) {
                return e.getLabel();
            }
        }
        return address;
    }

    /**
     * Builds the label array again on every call; the nested getNames call re-enters the lock.
     */
    public static synchronized boolean isName(String text) {
        return Arrays.asList(getNames()).contains(text);
    }
}
