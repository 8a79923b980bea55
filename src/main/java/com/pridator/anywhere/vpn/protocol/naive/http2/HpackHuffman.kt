/*
 * Decodes HPACK Huffman-coded bytes back into raw bytes using the static code table of RFC 7541
 * Appendix B. The table gives each symbol's code left-aligned in a 32-bit value together with its
 * bit length. On first use, buildTree turns the table into a binary trie held in an array of nodes
 * linked by index, with node 0 as the root. decode then walks that trie one input bit at a time,
 * writes a byte at each leaf and restarts at the root. After it is built, the trie is only read.
 */
package com.pridator.anywhere.vpn.protocol.naive.http2

import java.io.ByteArrayOutputStream

/**
 * HPACK Huffman decoding (RFC 7541 Appendix B).
 */
object HpackHuffman {

    /** Each entry is a (code, bit-length) pair, where code is a UInt left-aligned in 32 bits. */
    private val HUFFMAN_TABLE: Array<Pair<UInt, Int>> = arrayOf(
        Pair(0xffc00000u, 13),    // 0
        Pair(0xffffb000u, 23),    // 1
        Pair(0xfffffe20u, 28),    // 2
        Pair(0xfffffe30u, 28),    // 3
        Pair(0xfffffe40u, 28),    // 4
        Pair(0xfffffe50u, 28),    // 5
        Pair(0xfffffe60u, 28),    // 6
        Pair(0xfffffe70u, 28),    // 7
        Pair(0xfffffe80u, 28),    // 8
        Pair(0xffffea00u, 24),    // 9
        Pair(0xfffffff0u, 30),    // 10
        Pair(0xfffffe90u, 28),    // 11
        Pair(0xfffffea0u, 28),    // 12
        Pair(0xfffffff4u, 30),    // 13
        Pair(0xfffffeb0u, 28),    // 14
        Pair(0xfffffec0u, 28),    // 15
        Pair(0xfffffed0u, 28),    // 16
        Pair(0xfffffee0u, 28),    // 17
        Pair(0xfffffef0u, 28),    // 18
        Pair(0xffffff00u, 28),    // 19
        Pair(0xffffff10u, 28),    // 20
        Pair(0xffffff20u, 28),    // 21
        Pair(0xfffffff8u, 30),    // 22
        Pair(0xffffff30u, 28),    // 23
        Pair(0xffffff40u, 28),    // 24
        Pair(0xffffff50u, 28),    // 25
        Pair(0xffffff60u, 28),    // 26
        Pair(0xffffff70u, 28),    // 27
        Pair(0xffffff80u, 28),    // 28
        Pair(0xffffff90u, 28),    // 29
        Pair(0xffffffa0u, 28),    // 30
        Pair(0xffffffb0u, 28),    // 31
        Pair(0x50000000u, 6),     // 32
        Pair(0xfe000000u, 10),    // 33
        Pair(0xfe400000u, 10),    // 34
        Pair(0xffa00000u, 12),    // 35
        Pair(0xffc80000u, 13),    // 36
        Pair(0x54000000u, 6),     // 37
        Pair(0xf8000000u, 8),     // 38
        Pair(0xff400000u, 11),    // 39
        Pair(0xfe800000u, 10),    // 40
        Pair(0xfec00000u, 10),    // 41
        Pair(0xf9000000u, 8),     // 42
        Pair(0xff600000u, 11),    // 43
        Pair(0xfa000000u, 8),     // 44
        Pair(0x58000000u, 6),     // 45
        Pair(0x5c000000u, 6),     // 46
        Pair(0x60000000u, 6),     // 47
        Pair(0x00000000u, 5),     // 48
        Pair(0x08000000u, 5),     // 49
        Pair(0x10000000u, 5),     // 50
        Pair(0x64000000u, 6),     // 51
        Pair(0x68000000u, 6),     // 52
        Pair(0x6c000000u, 6),     // 53
        Pair(0x70000000u, 6),     // 54
        Pair(0x74000000u, 6),     // 55
        Pair(0x78000000u, 6),     // 56
        Pair(0x7c000000u, 6),     // 57
        Pair(0xb8000000u, 7),     // 58
        Pair(0xfb000000u, 8),     // 59
        Pair(0xfff80000u, 15),    // 60
        Pair(0x80000000u, 6),     // 61
        Pair(0xffb00000u, 12),    // 62
        Pair(0xff000000u, 10),    // 63
        Pair(0xffd00000u, 13),    // 64
        Pair(0x84000000u, 6),     // 65
        Pair(0xba000000u, 7),     // 66
        Pair(0xbc000000u, 7),     // 67
        Pair(0xbe000000u, 7),     // 68
        Pair(0xc0000000u, 7),     // 69
        Pair(0xc2000000u, 7),     // 70
        Pair(0xc4000000u, 7),     // 71
        Pair(0xc6000000u, 7),     // 72
        Pair(0xc8000000u, 7),     // 73
        Pair(0xca000000u, 7),     // 74
        Pair(0xcc000000u, 7),     // 75
        Pair(0xce000000u, 7),     // 76
        Pair(0xd0000000u, 7),     // 77
        Pair(0xd2000000u, 7),     // 78
        Pair(0xd4000000u, 7),     // 79
        Pair(0xd6000000u, 7),     // 80
        Pair(0xd8000000u, 7),     // 81
        Pair(0xda000000u, 7),     // 82
        Pair(0xdc000000u, 7),     // 83
        Pair(0xde000000u, 7),     // 84
        Pair(0xe0000000u, 7),     // 85
        Pair(0xe2000000u, 7),     // 86
        Pair(0xe4000000u, 7),     // 87
        Pair(0xfc000000u, 8),     // 88
        Pair(0xe6000000u, 7),     // 89
        Pair(0xfd000000u, 8),     // 90
        Pair(0xffd80000u, 13),    // 91
        Pair(0xfffe0000u, 19),    // 92
        Pair(0xffe00000u, 13),    // 93
        Pair(0xfff00000u, 14),    // 94
        Pair(0x88000000u, 6),     // 95
        Pair(0xfffa0000u, 15),    // 96
        Pair(0x18000000u, 5),     // 97
        Pair(0x8c000000u, 6),     // 98
        Pair(0x20000000u, 5),     // 99
        Pair(0x90000000u, 6),     // 100
        Pair(0x28000000u, 5),     // 101
        Pair(0x94000000u, 6),     // 102
        Pair(0x98000000u, 6),     // 103
        Pair(0x9c000000u, 6),     // 104
        Pair(0x30000000u, 5),     // 105
        Pair(0xe8000000u, 7),     // 106
        Pair(0xea000000u, 7),     // 107
        Pair(0xa0000000u, 6),     // 108
        Pair(0xa4000000u, 6),     // 109
        Pair(0xa8000000u, 6),     // 110
        Pair(0x38000000u, 5),     // 111
        Pair(0xac000000u, 6),     // 112
        Pair(0xec000000u, 7),     // 113
        Pair(0xb0000000u, 6),     // 114
        Pair(0x40000000u, 5),     // 115
        Pair(0x48000000u, 5),     // 116
        Pair(0xb4000000u, 6),     // 117
        Pair(0xee000000u, 7),     // 118
        Pair(0xf0000000u, 7),     // 119
        Pair(0xf2000000u, 7),     // 120
        Pair(0xf4000000u, 7),     // 121
        Pair(0xf6000000u, 7),     // 122
        Pair(0xfffc0000u, 15),    // 123
        Pair(0xff800000u, 11),    // 124
        Pair(0xfff40000u, 14),    // 125
        Pair(0xffe80000u, 13),    // 126
        Pair(0xffffffc0u, 28),    // 127
        Pair(0xfffe6000u, 20),    // 128
        Pair(0xffff4800u, 22),    // 129
        Pair(0xfffe7000u, 20),    // 130
        Pair(0xfffe8000u, 20),    // 131
        Pair(0xffff4c00u, 22),    // 132
        Pair(0xffff5000u, 22),    // 133
        Pair(0xffff5400u, 22),    // 134
        Pair(0xffffb200u, 23),    // 135
        Pair(0xffff5800u, 22),    // 136
        Pair(0xffffb400u, 23),    // 137
        Pair(0xffffb600u, 23),    // 138
        Pair(0xffffb800u, 23),    // 139
        Pair(0xffffba00u, 23),    // 140
        Pair(0xffffbc00u, 23),    // 141
        Pair(0xffffeb00u, 24),    // 142
        Pair(0xffffbe00u, 23),    // 143
        Pair(0xffffec00u, 24),    // 144
        Pair(0xffffed00u, 24),    // 145
        Pair(0xffff5c00u, 22),    // 146
        Pair(0xffffc000u, 23),    // 147
        Pair(0xffffee00u, 24),    // 148
        Pair(0xffffc200u, 23),    // 149
        Pair(0xffffc400u, 23),    // 150
        Pair(0xffffc600u, 23),    // 151
        Pair(0xffffc800u, 23),    // 152
        Pair(0xfffee000u, 21),    // 153
        Pair(0xffff6000u, 22),    // 154
        Pair(0xffffca00u, 23),    // 155
        Pair(0xffff6400u, 22),    // 156
        Pair(0xffffcc00u, 23),    // 157
        Pair(0xffffce00u, 23),    // 158
        Pair(0xffffef00u, 24),    // 159
        Pair(0xffff6800u, 22),    // 160
        Pair(0xfffee800u, 21),    // 161
        Pair(0xfffe9000u, 20),    // 162
        Pair(0xffff6c00u, 22),    // 163
        Pair(0xffff7000u, 22),    // 164
        Pair(0xffffd000u, 23),    // 165
        Pair(0xffffd200u, 23),    // 166
        Pair(0xfffef000u, 21),    // 167
        Pair(0xffffd400u, 23),    // 168
        Pair(0xffff7400u, 22),    // 169
        Pair(0xffff7800u, 22),    // 170
        Pair(0xfffff000u, 24),    // 171
        Pair(0xfffef800u, 21),    // 172
        Pair(0xffff7c00u, 22),    // 173
        Pair(0xffffd600u, 23),    // 174
        Pair(0xffffd800u, 23),    // 175
        Pair(0xffff0000u, 21),    // 176
        Pair(0xffff0800u, 21),    // 177
        Pair(0xffff8000u, 22),    // 178
        Pair(0xffff1000u, 21),    // 179
        Pair(0xffffda00u, 23),    // 180
        Pair(0xffff8400u, 22),    // 181
        Pair(0xffffdc00u, 23),    // 182
        Pair(0xffffde00u, 23),    // 183
        Pair(0xfffea000u, 20),    // 184
        Pair(0xffff8800u, 22),    // 185
        Pair(0xffff8c00u, 22),    // 186
        Pair(0xffff9000u, 22),    // 187
        Pair(0xffffe000u, 23),    // 188
        Pair(0xffff9400u, 22),    // 189
        Pair(0xffff9800u, 22),    // 190
        Pair(0xffffe200u, 23),    // 191
        Pair(0xfffff800u, 26),    // 192
        Pair(0xfffff840u, 26),    // 193
        Pair(0xfffeb000u, 20),    // 194
        Pair(0xfffe2000u, 19),    // 195
        Pair(0xffff9c00u, 22),    // 196
        Pair(0xffffe400u, 23),    // 197
        Pair(0xffffa000u, 22),    // 198
        Pair(0xfffff600u, 25),    // 199
        Pair(0xfffff880u, 26),    // 200
        Pair(0xfffff8c0u, 26),    // 201
        Pair(0xfffff900u, 26),    // 202
        Pair(0xfffffbc0u, 27),    // 203
        Pair(0xfffffbe0u, 27),    // 204
        Pair(0xfffff940u, 26),    // 205
        Pair(0xfffff100u, 24),    // 206
        Pair(0xfffff680u, 25),    // 207
        Pair(0xfffe4000u, 19),    // 208
        Pair(0xffff1800u, 21),    // 209
        Pair(0xfffff980u, 26),    // 210
        Pair(0xfffffc00u, 27),    // 211
        Pair(0xfffffc20u, 27),    // 212
        Pair(0xfffff9c0u, 26),    // 213
        Pair(0xfffffc40u, 27),    // 214
        Pair(0xfffff200u, 24),    // 215
        Pair(0xffff2000u, 21),    // 216
        Pair(0xffff2800u, 21),    // 217
        Pair(0xfffffa00u, 26),    // 218
        Pair(0xfffffa40u, 26),    // 219
        Pair(0xffffffd0u, 28),    // 220
        Pair(0xfffffc60u, 27),    // 221
        Pair(0xfffffc80u, 27),    // 222
        Pair(0xfffffca0u, 27),    // 223
        Pair(0xfffec000u, 20),    // 224
        Pair(0xfffff300u, 24),    // 225
        Pair(0xfffed000u, 20),    // 226
        Pair(0xffff3000u, 21),    // 227
        Pair(0xffffa400u, 22),    // 228
        Pair(0xffff3800u, 21),    // 229
        Pair(0xffff4000u, 21),    // 230
        Pair(0xffffe600u, 23),    // 231
        Pair(0xffffa800u, 22),    // 232
        Pair(0xffffac00u, 22),    // 233
        Pair(0xfffff700u, 25),    // 234
        Pair(0xfffff780u, 25),    // 235
        Pair(0xfffff400u, 24),    // 236
        Pair(0xfffff500u, 24),    // 237
        Pair(0xfffffa80u, 26),    // 238
        Pair(0xffffe800u, 23),    // 239
        Pair(0xfffffac0u, 26),    // 240
        Pair(0xfffffcc0u, 27),    // 241
        Pair(0xfffffb00u, 26),    // 242
        Pair(0xfffffb40u, 26),    // 243
        Pair(0xfffffce0u, 27),    // 244
        Pair(0xfffffd00u, 27),    // 245
        Pair(0xfffffd20u, 27),    // 246
        Pair(0xfffffd40u, 27),    // 247
        Pair(0xfffffd60u, 27),    // 248
        Pair(0xffffffe0u, 28),    // 249
        Pair(0xfffffd80u, 27),    // 250
        Pair(0xfffffda0u, 27),    // 251
        Pair(0xfffffdc0u, 27),    // 252
        Pair(0xfffffde0u, 27),    // 253
        Pair(0xfffffe00u, 27),    // 254
        Pair(0xfffffb80u, 26),    // 255
        Pair(0xfffffffcu, 30),    // 256 EOS
    )

    /**
     * One trie node; left and right are indices into the tree array of the child reached by a 0 or
     * 1 bit, and -1 means that child does not exist.
     */
    private class Node {
        var left = -1
        var right = -1
        // Holds the table index whose code ends at this node, so 0..255 for a byte or 256 for EOS;
        // it stays -1 on inner nodes, which is how decode tells leaves apart.
        var symbol = -1
    }

    /**
     * Built on the first access, which in this object happens in decode; Kotlin's default lazy
     * mode is synchronized, so concurrent first calls still build the trie once.
     */
    private val tree: Array<Node> by lazy { buildTree() }

    /**
     * Inserts every code as a root-to-leaf path, creating missing nodes along the way, so codes
     * that share a prefix share the nodes of that prefix.
     */
    private fun buildTree(): Array<Node> {
        // The root is created first so it sits at index 0, which decode uses as its start and
        // reset point.
        val nodes = mutableListOf(Node())

        for ((sym, pair) in HUFFMAN_TABLE.withIndex()) {
            val (code, bits) = pair
            // The UInt is reinterpreted as a signed Int with the same bits; only single bits are
            // extracted below, so the sign does not change the result.
            val c = code.toInt()
            var idx = 0

            for (bitPos in 0 until bits) {
                // bitPos 0 reads bit 31, so the code is walked from its most significant end; for
                // symbol 32 (0x50000000, 6 bits) the bits read are 0,1,0,1,0,0, giving left,
                // right, left, right, left, left.
                val bit = (c shr (31 - bitPos)) and 1

                if (bit == 0) {
                    // A child index of -1 means no earlier code went this way, so a new node is
                    // appended.
                    if (nodes[idx].left < 0) {
                        nodes.add(Node())
                        // The new node's index is nodes.size - 1, read after the add, because it
                        // is the last element of the list.
                        nodes[idx].left = nodes.size - 1
                    }
                    idx = nodes[idx].left
                } else {
                    // Mirrors the 0-bit branch for the right child.
                    if (nodes[idx].right < 0) {
                        nodes.add(Node())
                        nodes[idx].right = nodes.size - 1
                    }
                    idx = nodes[idx].right
                }
            }

            // After all bits of the code have been consumed, idx is the node at the end of the
            // path, and it is marked with the symbol's table position.
            nodes[idx].symbol = sym
        }

        // The list is turned into a fixed array; decode only follows the stored indices and never
        // adds nodes.
        return nodes.toTypedArray()
    }

    // -------------------------------------------------------------------------
    // Decode
    // -------------------------------------------------------------------------

    fun decode(data: ByteArray): ByteArray? {
        // Collects decoded bytes; an empty input leaves it empty, so decode returns an empty array
        // rather than null.
        val result = ByteArrayOutputStream()
        // The walk starts at the root; this index carries across byte boundaries because a code
        // can span several input bytes.
        var nodeIdx = 0

        for (b in data) {
            // Bits are taken most significant first, matching the order in which buildTree laid
            // out the paths.
            for (bitPos in 7 downTo 0) {
                // Sign extension of a negative byte does not matter because shifts of 0..7 plus
                // the mask only read the low eight bits.
                val bit = (b.toInt() shr bitPos) and 1
                // Moves one edge down the trie; a missing child yields -1.
                nodeIdx = if (bit == 0) tree[nodeIdx].left else tree[nodeIdx].right

                // A -1 index means the bits read so far are not a prefix of any code in the table,
                // so the whole input is rejected with null and nothing decoded is returned.
                if (nodeIdx < 0) return null

                val sym = tree[nodeIdx].symbol
                // A symbol of 0 or more marks a leaf, so one full code has just been matched.
                if (sym >= 0) {
                    // Reaching EOS stops decoding at once; any bits after it are not read, and the
                    // bytes decoded before it are returned.
                    if (sym == 256) return result.toByteArray() // EOS
                    // Symbols here are 0..255, so write stores exactly that byte value.
                    result.write(sym)
                    // Back to the root so the next bit starts a new code.
                    nodeIdx = 0
                }
            }
        }

        // Bits left over from an unfinished code are dropped; for example, the single byte 0x07
        // reads 00000 as symbol 48, then 111 goes three steps right without reaching a leaf, so
        // the result is the one byte 48.
        return result.toByteArray()
    }
}
