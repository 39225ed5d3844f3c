/*
 * Supplies a fresh TimeModel on each newInstance call, through ModelFactory.
 */
package ch.ireport.app.factories;

import ch.ireport.app.models.TimeModel;

public class TimeModelFactory implements ModelFactory<TimeModel> {

    @Override
    public TimeModel newInstance() {
        return new TimeModel();
    }
}
