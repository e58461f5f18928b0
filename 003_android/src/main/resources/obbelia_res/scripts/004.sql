ALTER TABLE messages ADD COLUMN price_currency TEXT;
ALTER TABLE messages ADD COLUMN price_amount TEXT;
