package pro.valrolin.pechkin;

/**
 * Общие константы приложения
 */
public interface PechkinConstant {

    /** SettingActivity's result: create a new address */
    int RESULT_NEW_ADDRESS = 25;
}
