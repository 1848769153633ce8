/*
 * JGL ordering predicate for history rows. It returns true when row x sorts before row y in the
 * column chosen by the static HistoryGrid.colType, using string order for columns 0, 1, 2 and 4
 * and parsed dates for column 3. Equal values and unknown columns give false.
 */
package welrovik.ding.ui2;

import welrovik.ding.client.Dinglet;
import welrovik.util.Debug;
import welrovik.util.Phrame;

import com.objectspace.jgl.BinaryPredicate;

import java.text.ParseException;
import java.util.Date;

public final class HistoryComparator implements BinaryPredicate {

	public boolean execute(Object x, Object y) {
		Phrame px = (Phrame)x;
		Phrame py = (Phrame)y;
		// Column 0 looks up the entry keyed by colType itself rather than by a named field.
		if(HistoryGrid.colType == 0){
			int result = px.get(HistoryGrid.colType).toString().compareTo(py.get(HistoryGrid.colType).toString());
			if(result < 0)
				return true;
			else
				return false;
		}
		else if(HistoryGrid.colType == 1){
			int result = px.get("in").toString().compareTo(py.get("in").toString());
			if(result < 0)
				return true;
			else
				return false;
		}
		else if(HistoryGrid.colType == 2){
			int result = px.get("addressee").toString().compareTo(py.get("addressee").toString());
			if(result < 0)
				return true;
			else
				return false;
		}
		else if(HistoryGrid.colType == 3){
			// A timestamp that fails to parse counts as the time flagX was created, because flagY
			// starts out as that same Date.
			Date flagX = new Date();
			Date flagY = flagX;
			try {
				flagX = Dinglet.DATE_FORMATTER.parse((String)px.get("timestamp"));
			} catch (ParseException e) {
				if (Debug.on) {
				  Debug.printException(e);
				}
			}
			try {
				flagY = Dinglet.DATE_FORMATTER.parse((String)py.get("timestamp"));
			} catch (ParseException e) {
				if (Debug.on) {
				  Debug.printException(e);
				}
			}
			if (flagX.before(flagY))
				return true;
			else
				return false;
		}
		else if(HistoryGrid.colType == 4){
			int result = px.get("messageText").toString().compareTo(py.get("messageText").toString());
			if(result < 0)
				return true;
			else
				return false;
		}
		else
		  return false;
	}
}
