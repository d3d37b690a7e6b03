package tw.torrevex.macos.qrcode.content;

/** The account's card as a QR code carries it: a vCard of the name, account and machine id. */
public final class AccountCard {

  private final String name;
  private String account;
  private String machineId;

  public AccountCard(final String name) {
    this.name = name;
  }

  public AccountCard account(final String account) {
    this.account = account;
    return this;
  }

  public AccountCard machineId(final String machineId) {
    this.machineId = machineId;
    return this;
  }

  /** The card's text; fields that are not set are left out. */
  @Override
  public String toString() {
    final StringBuilder text = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
    if (name != null) {
      text.append("N:").append(name).append('\n');
    }
    if (account != null) {
      text.append("UID:").append(account).append('\n');
    }
    if (machineId != null) {
      text.append("NOTE:").append(machineId).append('\n');
    }
    return text.append("END:VCARD").toString();
  }
}
