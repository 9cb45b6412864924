package pro.valrolin.Bitmessage;

/**
 * Общий интерфейс классов библиотеки (BMObject, BMProcessObject)
 */
public interface BMConstant {
}
