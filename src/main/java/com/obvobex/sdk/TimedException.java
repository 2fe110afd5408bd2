/*
 * Extends MIBException with a category and the time the error was logged, and adds both to its
 * JSON form, which also serves as its string form.
 */
package com.obvobex.sdk;

import java.util.Date;

import org.json.JSONObject;

class TimedException extends MIBException {

  private MIBError.Name category;
  private Date date;

  TimedException(MIBError.Name category_, MIBError.Name name_, String message, Date date_){
    super(name_, message);
    MIBLog.logEnter("MIBExceptionExternal");
    category = category_;
    date = date_;
  }

  MIBError.Name getCategory() { return category; }
  Date getDate() { return date; }

  @Override
  public JSONObject toJSON() {
    JSONObject o = super.toJSON();
    // A failure while adding either field is ignored, and the object is returned as built so far.
    try {
      o.put("date", date);
      o.put("category", category.name());
    }
    catch (Exception e) {}
    return o;
  }

  @Override
  public String toString() {
    return toJSON().toString();
  }
}
