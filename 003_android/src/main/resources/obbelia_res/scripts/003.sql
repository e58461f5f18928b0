ALTER TABLE messages ADD COLUMN product_type INTEGER DEFAULT 0;
ALTER TABLE messages ADD COLUMN credit_name TEXT;
ALTER TABLE messages ADD COLUMN credit_amount TEXT;
