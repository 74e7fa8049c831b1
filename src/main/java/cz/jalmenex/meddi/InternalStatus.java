/*
 * Mutable holder of one exception and one timestamped message for a single level. assign copies
 * both references from another instance, so an object held elsewhere takes over that instance's
 * content.
 */
package cz.jalmenex.meddi;

//chyba a posledni zprava pro dane prostredi uzlu data
class InternalStatus {

    private Exception lastException;

    private TimestampedLine progressMessage; //muze byt null

    public void assign(InternalStatus globalItem) {
        this.lastException = globalItem.lastException;
        this.progressMessage = globalItem.progressMessage;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

    public TimestampedLine getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(TimestampedLine progressMessage) {
        this.progressMessage = progressMessage;
    }


}
