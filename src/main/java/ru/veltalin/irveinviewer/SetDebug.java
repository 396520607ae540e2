package ru.veltalin.irveinviewer;

// Настройка вывода отладочной информации
public class SetDebug {

    // Детальный вывод инициализации
    public static final boolean LOG = false;

}
