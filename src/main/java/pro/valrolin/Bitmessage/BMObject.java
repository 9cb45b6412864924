package pro.valrolin.Bitmessage;

/**
 * Класс для обмена между основной и другими нитями
 */
public class BMObject implements BMConstant {

    /**
     * Практически общий интерфейс
     */
    public Object object;

    /**
     * Целое число (надо придумать как это использовать)
     */
    public int option;

    /**
     * Команда
     */
    public int command = -3;
}
