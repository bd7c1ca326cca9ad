#!/usr/bin/env python3
"""Writes src/main/resources/dcn.bin, the KEY:value text that SmsOrderBuilder reads.

Values marked encoded are stored as SmsOrderBuilder's reader expects them: digits +3 (mod 10),
A-Z +3 (mod 26), other characters as they are, and one pad character at the end that the reader
drops. The values are placeholders: the billing screen is a stand-in and sends nothing.
"""
import os

def encode(value):
    out = []
    for c in value:
        if c.isdigit():
            out.append(chr((ord(c) - 48 + 3) % 10 + 48))
        elif 'A' <= c <= 'Z':
            out.append(chr((ord(c) - 65 + 3) % 26 + 65))
        else:
            out.append(c)
    return ''.join(out) + '#'

lines = [
    ('DJSMSCode3', encode('TEST2|2;TEST4|4')),  # billing code|amount in yuan
    ('DJSMSDest3', encode('10660000')),         # SMS destination number
    ('DJSMSDesc3', '资费#MONEY#元'),             # plain text
    ('DJSMSShortCode3', '0'),                   # plain; '1' would shorten the message
    ('DJSMSChan3', encode('000')),              # channel appended to the message
    ('DJSMSFree3', encode('2')),                # messages per order
]

here = os.path.dirname(os.path.abspath(__file__))
path = os.path.join(here, '..', 'src', 'main', 'resources', 'dcn.bin')
os.makedirs(os.path.dirname(path), exist_ok=True)
with open(path, 'wb') as f:
    f.write(''.join('%s:%s\n' % kv for kv in lines).encode('utf-8'))
