/*
 * Two callbacks a user interface implements: refresh the message list and react to low memory.
 */
package pro.valrolin.Bitmessage;

/**
 * Обратный вызов библиотеки в интерфейс пользователя
 */
public interface BMMethodUpdateGui {

    void updateMessageList();

    void lowMemory();
}
