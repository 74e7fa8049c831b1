package cg.cz.integration;

/**
 * Callback pro průběžné informování o stavu zpracování importu.
 */
@FunctionalInterface
public interface IState
{
    void setProgressMessage(String message);
}
