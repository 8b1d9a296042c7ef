-- Tables and columns that common-tenant reads and writes. Re-runnable.
CREATE SCHEMA IF NOT EXISTS fflabs_prod;

CREATE TABLE IF NOT EXISTS fflabs_prod.users (
    username       varchar(255) NOT NULL,
    license_number varchar(64),
    status         varchar(32),
    created_date   timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS fflabs_prod.license_users (
    username       varchar(255) NOT NULL,
    license_number varchar(64),
    user_status    varchar(32),
    tenant_id      integer,
    company_name   varchar(255)
);

CREATE TABLE IF NOT EXISTS fflabs_prod.license_management (
    license_number varchar(64) NOT NULL,
    company_name   varchar(255)
);

CREATE TABLE IF NOT EXISTS fflabs_prod.customers (
    customer_id            bigint PRIMARY KEY,
    license_number         varchar(64) NOT NULL,
    customer_balance       numeric(12,2),
    unused_recharge_credit numeric(12,2),
    last_transaction_date  timestamp,
    updated_at             timestamp
);

CREATE TABLE IF NOT EXISTS fflabs_prod.tax_profiles (
    id              bigserial PRIMARY KEY,
    version         integer NOT NULL DEFAULT 1,
    license_number  varchar(64) NOT NULL,
    scope           varchar(16) NOT NULL,
    category        varchar(64) NOT NULL,
    item_id         bigint NOT NULL DEFAULT 0,
    supply_kind     varchar(16) NOT NULL,
    hsn_sac         varchar(16),
    description     varchar(255),
    uqc             varchar(16),
    tax_class       varchar(16) NOT NULL,
    rate_percent    numeric(5,2),
    cess_percent    numeric(5,2),
    price_inclusive boolean NOT NULL DEFAULT false,
    effective_from  date NOT NULL,
    effective_to    date,
    confirmed_at    timestamp
);

CREATE TABLE IF NOT EXISTS fflabs_prod.printer_configuration (
    id             bigserial PRIMARY KEY,
    license_number varchar(64) NOT NULL,
    gst_scheme     varchar(32)
);

CREATE TABLE IF NOT EXISTS fflabs_prod.game_transactions (
    id                  bigserial PRIMARY KEY,
    tenant_id           varchar(64) NOT NULL,
    idempotency_key     varchar(128),
    customer_id         bigint,
    amount              numeric(12,2),
    transaction_date    timestamp DEFAULT now(),
    business_date       date,
    tax_category        varchar(64),
    gst_percent         numeric(5,2),
    hsn_sac             varchar(16),
    tax_class           varchar(16),
    taxable_amount      numeric(12,2),
    cgst_amount         numeric(12,2),
    sgst_amount         numeric(12,2),
    igst_amount         numeric(12,2),
    funding_field       varchar(64),
    tax_profile_id      bigint,
    tax_profile_version integer
);

CREATE TABLE IF NOT EXISTS fflabs_prod.gst_ledger (
    id             bigserial PRIMARY KEY,
    license_number varchar(64) NOT NULL,
    source_type    varchar(32) NOT NULL,
    source_id      bigint NOT NULL,
    invoice_number varchar(64),
    line_ref       varchar(32),
    stream         varchar(64),
    business_date  date,
    customer_id    bigint,
    funding_field  varchar(64),
    created_by     varchar(255),
    description    varchar(255),
    hsn_sac        varchar(16),
    tax_class      varchar(16),
    rate_percent   numeric(5,2),
    taxable_amount numeric(12,2),
    cgst_amount    numeric(12,2),
    sgst_amount    numeric(12,2),
    igst_amount    numeric(12,2),
    cess_amount    numeric(12,2),
    tax_amount     numeric(12,2),
    total_amount   numeric(12,2)
);
