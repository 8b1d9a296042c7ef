package com.bramelia.common.tenant.tax;

import java.time.LocalDate;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes one leg of the GST ledger ({@code fflabs_prod.gst_ledger}): the computed
 * {@link TaxLine} of a sale, keyed by its source ({@code WALLET}, an invoice, ...).
 * A failed write throws; callers decide whether that fails their own work.
 */
public final class GstLedgerWriter {

    /**
     * The 21 columns are bound by position. write passes its arguments in exactly this order, so a
     * column added or moved here must be moved there too.
     */
    private static final String INSERT_SQL =
            "INSERT INTO fflabs_prod.gst_ledger (license_number, source_type, source_id, invoice_number, "
                    + "line_ref, stream, business_date, customer_id, funding_field, created_by, description, "
                    + "hsn_sac, tax_class, rate_percent, taxable_amount, cgst_amount, sgst_amount, igst_amount, "
                    + "cess_amount, tax_amount, total_amount) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Static helpers only; this class is never instantiated.
     */
    private GstLedgerWriter() {}

    /** One ledger row: what {@link #entry} takes, plus the fields the caller sets afterwards. */
    public static final class Entry {
        public String licenseNumber;
        public String sourceType;
        public long sourceId;
        public String invoiceNumber;
        public String lineRef;
        public String stream;
        public LocalDate businessDate;
        public TaxLine line;
        /**
         * Boxed so it can be null. entry leaves this field and the three below unset, and they are
         * inserted as NULL unless the caller assigns them before write.
         */
        public Long customerId;
        public String fundingField;
        public String createdBy;
        public String description;
    }

    public static Entry entry(String licenseNumber, String sourceType, long sourceId, String invoiceNumber,
            String lineRef, String stream, LocalDate businessDate, TaxLine line) {
        Entry e = new Entry();
        e.licenseNumber = licenseNumber;
        e.sourceType = sourceType;
        e.sourceId = sourceId;
        e.invoiceNumber = invoiceNumber;
        e.lineRef = lineRef;
        e.stream = stream;
        e.businessDate = businessDate;
        e.line = line;
        return e;
    }

    /** Inserts the entry's row; any database failure is thrown to the caller. */
    public static void write(JdbcTemplate jdbc, Entry e) {
        // Both line and its profile must be set. The tax class is stored by enum constant name, so
        // renaming a constant changes what new rows hold.
        TaxLine l = e.line;
        jdbc.update(INSERT_SQL, e.licenseNumber, e.sourceType, e.sourceId, e.invoiceNumber, e.lineRef,
                e.stream, e.businessDate, e.customerId, e.fundingField, e.createdBy, e.description,
                l.profile.hsnSac, l.profile.taxClass.name(), l.ratePercent, l.taxable, l.cgst, l.sgst,
                l.igst, l.cess, l.tax, l.total);
    }
}
