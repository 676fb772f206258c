/*
 * Immutable duration held as a whole number of milliseconds. It is zero by default, and isEmpty
 * reports true at zero.
 */
package torn.omea.net;

public class TimePeriod {
    
    private final int count; 
    
    public TimePeriod() {
        this(0);
    }
    
    public TimePeriod(int miliseconds) {
        this.count = miliseconds;
    }
    
    public boolean isEmpty() {
        return count == 0;
    }
    
    public int getCount() {
        return count;
    }
    
    public long getMiliseconds() {
        return count;
    }
    
    /**
     * Whole seconds by integer division, so 2500 ms gives 2.
     */
    public long getSeconds() {
        return count / 1000;
    }
}
