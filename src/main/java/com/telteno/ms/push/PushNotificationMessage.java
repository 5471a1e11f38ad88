/*
 * Holds the contents of one push notification and lets it travel in a Parcel. The public
 * constructor trims the raw type id and upper-cases it in the English locale. It then maps the
 * result to a Type, falling back to DB_MARKETING for anything unknown. The parcel constructor and
 * writeToParcel must read and write the six fields in the same order.
 */
package com.telteno.ms.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Locale;

public class PushNotificationMessage implements Parcelable {

  /**
   * The ordinal of each constant is what goes into the parcel, so both the writing and the reading
   * side must use the same constant order.
   */
  public enum Type {
    DB_MARKETING,
    NAGGING,
    NPS,
    PRODUCT_TIP
  }

  public Type type;
  public String title;
  public String body;
  public String buttonTitle;
  public URI url;
  public String campaignId;

  private PushNotificationMessage(
      final Type messageType,
      final String messageTitle,
      final String messageBody,
      final String buttonMessage,
      final URI actionUrl,
      final String campaign
  ) {
    type = messageType;
    title = messageTitle;
    body = messageBody;
    buttonTitle = buttonMessage;
    url = actionUrl;
    campaignId = campaign;
  }

  public PushNotificationMessage(String typeId,
                                 String title,
                                 String body,
                                 String buttonTitle,
                                 URI url,
                                 String campaign) {
    // Examples: " nps " becomes "NPS" and maps to NPS, "promo" maps to DB_MARKETING, and "" also
    // falls back to DB_MARKETING because valueOf throws.
    this(
        parseType(typeId.trim().toUpperCase(Locale.ENGLISH)),
        title, body, buttonTitle, url, campaign
    );
  }

  private PushNotificationMessage(Parcel parcel) {
    // The ordinal written at the top of writeToParcel is read back as an index into values(), and
    // the remaining fields follow in the same order.
    type = Type.values()[parcel.readInt()];
    title = parcel.readString();
    body = parcel.readString();
    buttonTitle = parcel.readString();
    // URI implements Serializable, which is why it is written and read with the serializable calls
    // rather than as a string.
    url = (URI) parcel.readSerializable();
    campaignId = parcel.readString();
  }

  private static Type parseType(final String input) {
    try {
      return Type.valueOf(input);
    } catch (IllegalArgumentException ignore) {
      // unknown types fall back to DB_MARKETING
      return Type.DB_MARKETING;
    }
  }

  @Override
  public int describeContents() {
    // 0 means the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // This write order must stay in step with the Parcel constructor.
    parcel.writeInt(type.ordinal());
    parcel.writeString(title);
    parcel.writeString(body);
    parcel.writeString(buttonTitle);
    parcel.writeSerializable(url);
    parcel.writeString(campaignId);
  }

  /**
   * Android's Parcelable contract requires this static CREATOR in order to rebuild instances and
   * arrays from a Parcel.
   */
  public static final Creator<PushNotificationMessage> CREATOR =
      new Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel parcel) {
          return new PushNotificationMessage(parcel);
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
          return new PushNotificationMessage[size];
        }
      };
}
